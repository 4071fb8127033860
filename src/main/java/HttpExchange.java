/*
 * Sends one POST request whose body is a binary encoding of a Hashtable of typed values, reads the
 * reply back into a Hashtable in the same encoding, and keeps cookies per domain between
 * exchanges. The constructor attaches the stored cookies for the static domain, a caller may
 * replace the request table with setRequestData while status is 0, and run then serializes,
 * writes, reads, decodes and stores any Set-Cookie headers. status goes from 0 to 1 to 2, or to 3
 * on failure, and getResponseData yields data only at 2. typeCode, serialize and deserialize share
 * one wire format in which tables and vectors nest recursively.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class HttpExchange implements Runnable {
    public HttpConnection connection;
    public DataOutputStream outputStream;
    public DataInputStream inputStream;
    /**
     * Starts empty, then run replaces it with the decoded reply, or with null if abort was called
     * first.
     */
    private Hashtable responseData;
    /**
     * Sent as the body by run; if a caller passes null, run makes no request and status goes
     * straight to 2.
     */
    private Hashtable requestData;
    /**
     * Checked once, right after the input stream is opened; setting it later has no effect on this
     * exchange.
     */
    private boolean aborted;
    /**
     * When the jar already holds a table for this domain, this is that same object, so the entries
     * storeCookies adds update the jar directly.
     */
    private Hashtable cookies;
    /**
     * 0 until run starts (the int default), 1 while sending, 2 when finished and 3 after a
     * failure.
     */
    public int status;
    public static int appVersion;
    public static int protocolVersion;
    public static int platformId;
    public static String language;
    public static String countryCode;
    /**
     * Must be set before any instance is built; its upper-cased form keys cookieJar, so domains
     * that differ only in case share cookies.
     */
    public static String domain;
    /**
     * Runtime classes of each supported value type, filled in the static initializer and compared
     * against by typeCode.
     */
    private static final Class byteClass;
    private static final Class integerClass;
    private static final Class longClass;
    private static final Class shortClass;
    private static final Class booleanClass;
    private static final Class stringClass;
    private static final Class byteArrayClass;
    private static final Class integerArrayClass;
    private static final Class longArrayClass;
    private static final Class shortArrayClass;
    private static final Class booleanArrayClass;
    private static final Class stringArrayClass;
    private static final Class hashtableClass;
    private static final Class vectorClass;
    /**
     * Guards initStatics; it stays false if the settings fail to parse, so the next construction
     * tries again.
     */
    private static boolean initialized;
    /**
     * Maps an upper-cased domain to a Hashtable of cookie name to value, shared by all instances.
     */
    private static Hashtable cookieJar;

    /**
     * Creates a new instance of HttpExchange.
     */
    public HttpExchange(HttpConnection httpConnection, DataOutputStream dataOutputStream, DataInputStream dataInputStream) {
        connection = httpConnection;
        outputStream = dataOutputStream;
        inputStream = dataInputStream;

        if (!initialized) {
            initStatics();
        }

        // This lookup upper-cases domain, so it throws NullPointerException if domain was never
        // set.
        cookies = (Hashtable) cookieJar.get(domain.toUpperCase());

        if (cookies != null) {
            String header = "";

            // Each pair is written as name=value with a trailing semicolon, so cookies a=1 and b=2
            // give "a=1;b=2;" in whatever order the Hashtable enumerates them.
            for (Enumeration en = cookies.keys(); en.hasMoreElements();) {
                Object cookieName = en.nextElement();
                header += cookieName + "=" + cookies.get(cookieName) + ";";
            }

            if (header.length() > 0) {
                // If the header cannot be set, the failure is ignored and the request goes out
                // without cookies.
                try {
                    connection.setRequestProperty("Cookie", header);
                } catch (IOException e) {
                }
            }
        } else {
            // The new table is not put into cookieJar here; storeCookies adds it only once it
            // holds at least one cookie.
            cookies = new Hashtable();
        }

        responseData = new Hashtable();
        requestData = new Hashtable();
    }

    private static void initStatics() {
        // Both settings must parse as integers, or the constructor throws NumberFormatException.
        appVersion = Integer.parseInt(ResourceStore.getSetting(2));
        protocolVersion = Integer.parseInt(ResourceStore.getSetting(1));
        platformId = 1036;
        // A language of "xx" is stored as "en"; run applies the same mapping to the
        // Accept-Language header.
        language = ResourceStore.getLanguage().equals("xx") ? "en" : ResourceStore.getLanguage();

        String s;

        // The country code comes from the MIDlet-CountryCode property, then from the
        // microedition-locale system property, and is "US" when both are null.
        if (((s = DCFish.instance().getAppProperty("MIDlet-CountryCode")) == null) &&
                ((s = System.getProperty("microedition-locale")) == null)) {
            s = "US";
        }

        countryCode = s;
        initialized = true;
    }

    /**
     * Writes a 0x01 byte and an int entry count, then for each entry its key with writeUTF, its
     * typeCode byte and its value. For {"n": Integer 5} that is 1 + 4 + 3 + 1 + 4 = 13 bytes. Keys
     * must be Strings. Returns null if any cast or write fails, and run then ends with status 3
     * when it reads the length.
     */
    private byte[] serialize(Hashtable hashtable) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

        try {
            // deserialize reads this byte and discards it.
            dataoutputstream.writeByte(0x01);
            dataoutputstream.writeInt(hashtable.size());

            for (Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();) {
                String key;

                dataoutputstream.writeUTF(key = (String) enumeration.nextElement());

                Object o;
                // A value of an unsupported type gets code 16, and only that byte is written, with
                // no payload after it.
                byte type = typeCode(o = hashtable.get(key));

                dataoutputstream.writeByte(type);

                switch (type) {
                case 1:
                    dataoutputstream.writeByte(((Byte) o).byteValue());

                    break;

                case 2:
                    dataoutputstream.writeInt(((Integer) o).intValue());

                    break;

                case 3:
                    dataoutputstream.writeLong(((Long) o).longValue());

                    break;

                case 4:
                    dataoutputstream.writeShort(((Short) o).shortValue());

                    break;

                case 5:
                    dataoutputstream.writeBoolean(((Boolean) o).booleanValue());

                    break;

                case 6:
                    if (o == null) {
                        // writeUTF throws UTFDataFormatException when a string's encoded form
                        // exceeds 65535 bytes, and serialize then returns null.
                        dataoutputstream.writeUTF("");
                    } else {
                        dataoutputstream.writeUTF((String) o);
                    }

                    break;

                case 7:

                    Byte[] bytes;

                    // Each array type is written as an int length followed by its elements, using
                    // the writer that matches the element type, so every element must be non-null.
                    dataoutputstream.writeInt((bytes = (Byte[]) o).length);

                    for (int n = 0; n < bytes.length; n++) {
                        dataoutputstream.writeByte(bytes[n].byteValue());
                    }

                    break;

                case 8:

                    Integer[] integers;

                    dataoutputstream.writeInt((integers = (Integer[]) o).length);

                    for (int n = 0; n < integers.length; n++) {
                        dataoutputstream.writeInt(integers[n].intValue());
                    }

                    break;

                case 9:

                    Long[] longs;

                    dataoutputstream.writeInt((longs = (Long[]) o).length);

                    for (int n = 0; n < longs.length; n++) {
                        dataoutputstream.writeLong(longs[n].longValue());
                    }

                    break;

                case 10:

                    Short[] shorts;

                    dataoutputstream.writeInt((shorts = (Short[]) o).length);

                    for (int n = 0; n < shorts.length; n++) {
                        dataoutputstream.writeShort(shorts[n].shortValue());
                    }

                    break;

                case 11:

                    Boolean[] booleans;

                    dataoutputstream.writeInt((booleans = (Boolean[]) o).length);

                    for (int n = 0; n < booleans.length; n++) {
                        dataoutputstream.writeBoolean(booleans[n].booleanValue());
                    }

                    break;

                case 12:

                    String[] strings;

                    dataoutputstream.writeInt((strings = (String[]) o).length);

                    for (int n = 0; n < strings.length; n++) {
                        dataoutputstream.writeUTF(strings[n]);
                    }

                    break;

                case 14:

                    byte[] nested;

                    // A nested table is serialized in full, with its own 0x01 byte and count. It
                    // is written with an int length prefix so deserialize can decode it as a
                    // separate stream.
                    dataoutputstream.writeInt((nested = serialize((Hashtable) o)).length);

                    for (int n = 0; n < nested.length; n++) {
                        dataoutputstream.writeByte(nested[n]);
                    }

                    break;

                case 15:

                    Vector vector;

                    // Every element of the Vector must be a Hashtable. Each one is length-prefixed
                    // like type 14, so a vector of two tables is its size followed by two blocks
                    // of length plus bytes.
                    dataoutputstream.writeInt((vector = (Vector) o).size());

                    for (int n = 0; n < vector.size(); n++) {
                        byte[] element;

                        dataoutputstream.writeInt((element = serialize((Hashtable) vector.elementAt(n))).length);

                        for (int m = 0; m < element.length; m++) {
                            dataoutputstream.writeByte(element[m]);
                        }
                    }
                }
            }

            // Closing flushes the DataOutputStream into the byte array before toByteArray reads
            // it.
            dataoutputstream.close();
        } catch (Exception exception) {
            return null;
        }

        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Returns the wire type code of a value, or 16 for unsupported types.
     */
    public static byte typeCode(Object object) {
        // A null argument throws NullPointerException here. Classes are matched exactly, so a
        // subclass of Hashtable or Vector gets 16, and code 13 is never returned.
        Class objectClass = object.getClass();

        if (objectClass.equals(byteClass)) {
            return 1;
        }

        if (objectClass.equals(integerClass)) {
            return 2;
        }

        if (objectClass.equals(longClass)) {
            return 3;
        }

        if (objectClass.equals(shortClass)) {
            return 4;
        }

        if (objectClass.equals(booleanClass)) {
            return 5;
        }

        if (objectClass.equals(stringClass)) {
            return 6;
        }

        if (objectClass.equals(byteArrayClass)) {
            return 7;
        }

        if (objectClass.equals(integerArrayClass)) {
            return 8;
        }

        if (objectClass.equals(longArrayClass)) {
            return 9;
        }

        if (objectClass.equals(shortArrayClass)) {
            return 10;
        }

        if (objectClass.equals(booleanArrayClass)) {
            return 11;
        }

        if (objectClass.equals(stringArrayClass)) {
            return 12;
        }

        if (objectClass.equals(hashtableClass)) {
            return 14;
        }

        if (objectClass.equals(vectorClass)) {
            return 15;
        }

        return 16;
    }

    /**
     * Reads the format that serialize writes and builds boxed values and typed arrays of the same
     * classes, so a decoded table maps to the same typeCode values. Any exception, such as
     * EOFException on a short body or the IOException from readCount, stops decoding and returns
     * the entries read so far.
     */
    private Hashtable deserialize(DataInputStream stream) {
        Hashtable hashtable = new Hashtable();

        try {
            // leading format byte
            stream.readByte();
            int count = stream.readInt();

            for (int i = 0; i < count; i++) {
                String key;

                key = stream.readUTF();

                Object value = null;

                // A code without a case leaves value null; Hashtable rejects null values, so such
                // an entry ends decoding and the table read so far is returned.
                switch (stream.readByte()) {
                case 1:
                    value = new Byte(stream.readByte());

                    break;

                case 2:
                    value = new Integer(stream.readInt());

                    break;

                case 3:
                    value = new Long(stream.readLong());

                    break;

                case 4:
                    value = new Short(stream.readShort());

                    break;

                case 5:
                    value = new Boolean(stream.readBoolean());

                    break;

                case 6:
                    value = stream.readUTF();

                    break;

                case 7:

                    // Elements are gathered in a Vector and copied into a typed array, so the
                    // result's class is Byte[] and matches byteArrayClass.
                    int byteCount = readCount(stream);
                    Vector byteValues = new Vector();

                    for (int n = 0; n < byteCount; n++) {
                        byteValues.addElement(new Byte(stream.readByte()));
                    }

                    Byte[] bytes = new Byte[byteValues.size()];
                    byteValues.copyInto(bytes);
                    value = bytes;

                    break;

                case 8:

                    int integerCount = readCount(stream);
                    Vector integerValues = new Vector();

                    for (int n = 0; n < integerCount; n++) {
                        integerValues.addElement(new Integer(stream.readInt()));
                    }

                    Integer[] integers = new Integer[integerValues.size()];
                    integerValues.copyInto(integers);
                    value = integers;

                    break;

                case 9:

                    int longCount = readCount(stream);
                    Vector longValues = new Vector();

                    for (int n = 0; n < longCount; n++) {
                        longValues.addElement(new Long(stream.readLong()));
                    }

                    Long[] longs;

                    longs = new Long[longValues.size()];
                    longValues.copyInto(longs);
                    value = longs;

                    break;

                case 10:

                    int shortCount = readCount(stream);
                    Vector shortValues = new Vector();

                    for (int n = 0; n < shortCount; n++) {
                        shortValues.addElement(new Short(stream.readShort()));
                    }

                    Short[] shorts = new Short[shortValues.size()];
                    shortValues.copyInto(shorts);
                    value = shorts;

                    break;

                case 11:

                    int booleanCount = readCount(stream);
                    Vector booleanValues = new Vector();

                    for (int n = 0; n < booleanCount; n++) {
                        booleanValues.addElement(new Boolean(stream.readBoolean()));
                    }

                    Boolean[] booleans = new Boolean[booleanValues.size()];
                    booleanValues.copyInto(booleans);
                    value = booleans;

                    break;

                case 12:

                    int stringCount = readCount(stream);
                    Vector stringValues = new Vector();

                    for (int n = 0; n < stringCount; n++) {
                        stringValues.addElement(stream.readUTF());
                    }

                    String[] strings = new String[stringValues.size()];
                    stringValues.copyInto(strings);
                    value = strings;

                    break;

                case 14:

                    // The nested table is decoded from its own copy of exactly the prefixed bytes,
                    // so a failure inside it still leaves the outer stream at the next entry.
                    byte[] data = readBytes(stream, readCount(stream));

                    ByteArrayInputStream nestedStream = new ByteArrayInputStream(data);
                    value = deserialize(new DataInputStream(nestedStream));

                    break;

                case 15:

                    // This count is read without readCount, so a negative value gives an empty
                    // vector instead of an error.
                    int elementCount = stream.readInt();
                    Vector vector = new Vector();

                    for (int n = 0; n < elementCount; n++) {
                        byte[] element = readBytes(stream, readCount(stream));

                        ByteArrayInputStream elementStream = new ByteArrayInputStream(element);
                        vector.addElement(deserialize(new DataInputStream(elementStream)));
                    }

                    value = vector;
                }

                hashtable.put(key, value);
            }

            return hashtable;
        } catch (Exception exception) {
            return hashtable;
        }
    }

    /**
     * Rejects negative lengths with IOException, which makes deserialize stop early instead of
     * sizing anything from them.
     */
    private static int readCount(DataInputStream stream) throws IOException {
        int count = stream.readInt();

        if (count < 0) {
            throw new IOException();
        }

        return count;
    }

    /**
     * Reads exactly length bytes; if the stream ends first, readByte throws EOFException.
     */
    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int n = 0; n < length; n++) {
            out.write(stream.readByte());
        }

        return out.toByteArray();
    }

    /**
     * Runs the whole exchange and leaves status at 2 or 3. If sending fails, status is set to 3
     * but the reply is still read, and status stays 3 even when that read succeeds.
     */
    public final void run() {
        if (requestData != null) {
            try {
                status = 1;
                connection.setRequestMethod("POST");

                if (ResourceStore.getLanguage().equals("xx")) {
                    connection.setRequestProperty("Accept-Language", "en");
                } else {
                    connection.setRequestProperty("Accept-Language", ResourceStore.getLanguage());
                }

                connection.setRequestProperty("Content-Type", "application/octet-stream");

                byte[] ba = serialize(requestData);
                // Content-Length must equal the body size, so the table is serialized before this
                // header is set.
                connection.setRequestProperty("Content-Length", "" + ba.length);
                outputStream = connection.openDataOutputStream();
                outputStream.write(ba);
            } catch (Exception e) {
                status = 3;
            }

            try {
                // Opening the input stream is where the reply is awaited; an interruption while
                // waiting is caught below and handled like any other failure.
                inputStream = connection.openDataInputStream();

                if (!aborted) {
                    responseData = deserialize(inputStream);
                } else {
                    responseData = null;
                }

                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                }

                // Clearing each field once it is closed keeps the finally block from closing it a
                // second time.
                outputStream = null;

                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                }

                inputStream = null;
                // Must run before the connection is closed, because it reads the reply headers
                // from it.
                storeCookies();

                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }

                connection = null;
            } catch (InterruptedIOException e) {
                // InterruptedIOException is handled the same way as any other exception.
                ErrorLog.networkError();
                status = 3;
            } catch (Exception e) {
                ErrorLog.networkError();
                status = 3;
            } finally {
                // After a failure above, what it opened is still set and is closed here.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        // Set when run ends, unless it failed (3). getResponseData returns data only from then on.
        if (status != 3) {
            status = 2;
        }
    }

    /**
     * Walks the reply headers by index until getHeaderFieldKey returns null and keeps the
     * name=value part of each Set-Cookie header, up to its first semicolon. For "sid=abc; Path=/",
     * j is 7, keyValue is "sid=abc" and l is 3, so sid is stored with value abc. A later header
     * with the same name overwrites an earlier one.
     */
    private void storeCookies() {
        try {
            int i = 0;

            // If index 0 has no key, it is skipped, so the scan starts at the first named header.
            if (connection.getHeaderFieldKey(i) == null) {
                i++;
            }

            String s;

            while ((s = connection.getHeaderFieldKey(i)) != null) {
                String fieldValue;

                fieldValue = connection.getHeaderField(i);

                // Header names are compared without regard to case.
                if (s.toLowerCase().equals("set-cookie")) {
                    int j;

                    if ((j = fieldValue.indexOf(";")) == -1) {
                        j = fieldValue.length();
                    }

                    String keyValue;
                    int l;

                    cookies.put((keyValue = fieldValue.substring(0, j)).substring(0, (l = keyValue.indexOf("="))),
                                keyValue.substring(l + 1));
                }

                i++;
            }

            // The table is stored under the upper-cased domain only once it is non-empty, so an
            // exchange with no cookies leaves the jar unchanged.
            if (cookies.size() > 0) {
                cookieJar.put(domain.toUpperCase(), cookies);
            }

            return;
        } catch (IOException e) {
        }
    }

    public static void putEntry(String k, Object v, Hashtable htable) {
        htable.put(k, v);
    }

    /**
     * Ignored once run has started, so the body cannot change during an exchange.
     */
    public final void setRequestData(Hashtable data) {
        if (status == 0) {
            requestData = data;
        }
    }

    /**
     * Returns null before run finishes, after a failure, and after an abort, because an abort sets
     * responseData to null.
     */
    public final Hashtable getResponseData() {
        if (status == 2) {
            return responseData;
        }

        return null;
    }

    /**
     * Takes effect only if set before run checks it after opening the input stream; by then the
     * body has already been sent.
     */
    public final void abort() {
        aborted = true;
    }

    static {
        // Each Class object is taken once from an instance here and then shared by every typeCode
        // call.
        byteClass = new Byte((byte) 0).getClass();
        integerClass = new Integer(0).getClass();
        longClass = new Long(0L).getClass();
        shortClass = new Short((short) 0).getClass();
        booleanClass = new Boolean(false).getClass();
        stringClass = new String("").getClass();
        byteArrayClass = new Byte[0].getClass();
        integerArrayClass = new Integer[0].getClass();
        longArrayClass = new Long[0].getClass();
        shortArrayClass = new Short[0].getClass();
        booleanArrayClass = new Boolean[0].getClass();
        stringArrayClass = new String[0].getClass();
        hashtableClass = new Hashtable().getClass();
        vectorClass = new Vector().getClass();
        initialized = false;
        cookieJar = new Hashtable();
    }
}

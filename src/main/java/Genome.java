/*
 * Models one player character: its looks (gender, skin and five equipped item slots), a score
 * split into score, earned and bonus, a track of item unlocks through the item table, per-fish
 * catch counts and achievement values. Points enter through addPoints, which pays down the cost of
 * the next unlockable row and moves the track on through advanceUnlock; newUnlocks then counts the
 * rows unlocked until it is cleared. save/load stream a fixed field order, writeTo/readFrom
 * exchange a keyed Hashtable, and merge/mergeProgress/mergeScore fold another copy in by keeping
 * the further progress. paint stacks base body sprites and item sprites from the sprites array,
 * and calls that compare item levels need zone set first. The item table, name cache and flag bits
 * are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Genome {
  // Item table; per row: required level, unlock cost, then for each gender
  // (columns 2-5 and 6-9): name text id, sprite index, slot, rating.
  private static final int[][] geneTable;
  /**
   * paint draws nothing while this is null; getHeadHeight and the marker code index it directly.
   */
  public Sprite[] sprites;
  /**
   * Item row per slot 0-4, filled with -1 and then defaults by the constructor; paint puts slot 0
   * on the top layer and slot 4 just above the first body layer.
   */
  private int[] equipped;
  /**
   * Copy of equipped taken by snapshot; hasChanged compares against it.
   */
  private int[] savedEquipped;
  /**
   * Row of the next item to unlock, or -1 once the table is used up; it starts at 0, so the first
   * advance begins looking at row 1.
   */
  private int nextUnlock;
  /**
   * Points still owed for nextUnlock, including the costs of rows skipped to reach it; partial
   * payments in addPoints lower it.
   */
  public int unlockCost;
  public int unlockTotal;
  /**
   * Rows unlocked since the last clear; getNewUnlockNames and flagNewUnlocks count back this many
   * rows from nextUnlock.
   */
  private int newUnlocks;
  public static final int[] ACHIEVEMENT_TEXT_IDS;
  /**
   * Static, so the first computed value serves every instance whatever its gender or skin.
   */
  private static int cachedHeight;
  // Base body sprites, indexed by part, gender and skin.
  private static final int[][][] baseSprites;
  /**
   * Text id per slot 0-4.
   */
  private static final int[] slotNameIds;
  /**
   * With 41 table rows this is (41 >> 5) + 1 = 2 words.
   */
  private static final int FLAG_WORDS;
  /**
   * Bit set over item rows, shared by all instances.
   */
  private static int[] flags;
  /**
   * Per row and column: 0 unchecked, 1 empty name, 2 named; only the name columns 2 and 6 are
   * used.
   */
  private static byte[][] nameCache;
  /**
   * Entries 0-4 hold per-session results that rollTasks sets to 1 or 2; entries 5 and up are the
   * ones save, writeTo and setAchievement handle.
   */
  private int[] achievements;
  /**
   * Cleared by readFrom on out-of-range gender, skin or item data; paint then draws nothing.
   */
  private boolean valid = true;
  public Zone zone;
  public String name;
  public int gender;
  public String group;
  public int rank;
  public int score;
  public int earned;
  public int bonus;
  private boolean seen;
  /**
   * Sum of addTime calls; paint divides it by bobPeriod and blinkPeriod to pick phases.
   */
  private long elapsed;
  private int bobPeriod;
  private int blinkPeriod;
  private int blinkFrame;
  private int bobX;
  private int bobY;
  public int skin;
  private short offsetX;
  private short offsetY;
  /**
   * Fish id to catch count, both stored as Integer.
   */
  private Hashtable catches;
  public int selection;
  // The day of the last start (see GameScreen.checkDailyMessage), kept across runs.
  public int lastDay;
  /**
   * Task indices already handed out by nextTask; allocated by startTasks.
   */
  private boolean[] usedTasks;
  public int rewardCount;
  public boolean rewarded;
  
  public Genome(String name, int gender, boolean seen) {
    this.name = name;
    this.gender = gender;
    this.equipped = new int[5];
    this.seen = seen;
    // Each instance gets its own bob and blink timing; the masks give blinkFrame 0 or 2 and bobX,
    // bobY 0 or 1.
    this.bobPeriod = Random.nextInt() % 1500 + 1500;
    this.blinkPeriod = Random.nextInt() % 2000 + 200;
    this.blinkFrame = Random.nextInt() & 2;
    this.bobX = Random.nextInt() & 1;
    this.bobY = Random.nextInt() & 1;
    this.skin = 0;
    // Slot column of the item table for this gender.
    int slotColumn = gender == 0 ? 4 : 8;
    int index;
    for(index = 0; index < this.equipped.length; ++index) {
      this.equipped[index] = -1;
    }
    // Equip the first item of every slot by default.
    for(index = 0; index < geneTable.length; ++index) {
      int slot = geneTable[index][slotColumn];
      if(this.equipped[slot] == -1) {
        this.equipped[slot] = index;
      }
    }
    // From nextUnlock 0 the zero-cost rows 1-5 are skipped, so the first target is row 6 at cost
    // 315 when its name text is non-empty.
    this.advanceUnlock();
    this.catches = new Hashtable();
    this.achievements = new int[25];
    this.group = ResourceStore.text(649);
  }
  
  public Genome() {
    this(null, 0, true);
  }

  // A character exists once it has a name: reset gives one, load reads it.
  public final boolean exists() {
    return this.name != null;
  }

  // A fresh character; keepLooks keeps the gender and skin chosen for it.
  public final void reset(boolean keepLooks) {
    // A throwaway instance reproduces the constructor defaults; sprites, seen, zone, lastDay and
    // the task fields are left as they are.
    Genome fresh = new Genome(this.name == null ? "" : this.name, keepLooks ? this.gender : 0, true);
    this.name = fresh.name;
    this.gender = fresh.gender;
    this.skin = keepLooks ? this.skin : 0;
    this.equipped = fresh.equipped;
    this.nextUnlock = fresh.nextUnlock;
    this.unlockCost = fresh.unlockCost;
    this.unlockTotal = fresh.unlockTotal;
    this.newUnlocks = 0;
    this.score = this.earned = this.bonus = 0;
    this.catches = fresh.catches;
    this.achievements = fresh.achievements;
    this.group = fresh.group;
  }

  // A character whose player has points.
  public final boolean isActive() {
    return this.getTotalScore() > 0;
  }

  public final int getLevel() {
    return this.zone.level;
  }

  /**
   * The write order here is the stream format that load reads back; any change must be mirrored
   * there. Write errors are swallowed, which can leave a partial record.
   */
  public final void save(DataOutputStream out) {
    try {
      out.writeInt(this.gender);
      out.writeInt(this.score);
      out.writeInt(this.earned);
      out.writeInt(this.bonus);
      out.writeUTF(this.group);
      out.writeBoolean(this.seen);
      out.writeInt(this.nextUnlock);
      out.writeInt(this.unlockCost);
      out.writeInt(this.unlockTotal);
      // The full length is written but only entries from 5 up; entries 0-4 are rebuilt each
      // session by rollTasks.
      out.writeInt(this.achievements.length);
      for(int index = 5; index < this.achievements.length; ++index) {
        out.writeInt(this.achievements[index]);
      }
      out.writeUTF(this.name);
      out.writeInt(this.skin);
      for(int slot = 0; slot < 5; ++slot) {
        out.writeInt(this.equipped[slot]);
      }
      // A null map is written as an empty one so load can always read a count.
      if(this.catches != null) {
        out.writeInt(this.catches.size());
        Enumeration keys = this.catches.keys();
        while(keys.hasMoreElements()) {
          Integer key = (Integer)keys.nextElement();
          Integer count = (Integer)this.catches.get(key);
          out.writeInt(key.intValue());
          out.writeInt(count.intValue());
        }
      } else {
        out.writeInt(0);
      }
      out.writeInt(this.lastDay);
    } catch (IOException e) {
      ;
    }
  }
  
  /**
   * Reads exactly what save writes, in the same order. On a read error it stops at once: fields
   * read so far are replaced and the rest keep their old values.
   */
  public final void load(DataInputStream in) {
    try {
      this.gender = in.readInt();
      this.score = in.readInt();
      this.earned = in.readInt();
      this.bonus = in.readInt();
      this.group = in.readUTF();
      this.seen = in.readBoolean();
      this.nextUnlock = in.readInt();
      this.unlockCost = in.readInt();
      this.unlockTotal = in.readInt();
      // Entries 0-4 stay zero until rollTasks fills them.
      this.achievements = new int[in.readInt()];
      for(int index = 5; index < this.achievements.length; ++index) {
        this.achievements[index] = in.readInt();
      }
      this.name = in.readUTF();
      this.skin = in.readInt();
      for(int slot = 0; slot < 5; ++slot) {
        // Writes into the existing equipped array, which the constructor always creates.
        this.equipped[slot] = in.readInt();
      }
      int count = in.readInt();
      // Replaces the catch map rather than merging into it.
      this.catches = new Hashtable(count);
      for(int index = 0; index < count; ++index) {
        int key = in.readInt();
        int value = in.readInt();
        this.catches.put(new Integer(key), new Integer(value));
      }
      this.lastDay = in.readInt();
    } catch (IOException e) {
      ;
    }
  }

  /**
   * Marks each base sprite and each item sprite of both genders, plus the index after it, which
   * holds the mirrored frame; item sprites 0 and -1 mean none and are skipped.
   */
  public static void preload(GameScreen screen) {
    for(int part = 0; part < baseSprites.length; ++part) {
      for(int variant = 0; variant < baseSprites[part].length; ++variant) {
        screen.markSpriteNeeded(baseSprites[part][variant][1]);
        screen.markSpriteNeeded(baseSprites[part][variant][1] + 1);
        screen.markSpriteNeeded(baseSprites[part][variant][0]);
        screen.markSpriteNeeded(baseSprites[part][variant][0] + 1);
      }
    }
    for(int index = 0; index < geneTable.length; ++index) {
      if(geneTable[index][3] != 0 && geneTable[index][3] != -1) {
        screen.markSpriteNeeded(geneTable[index][3]);
        screen.markSpriteNeeded(geneTable[index][3] + 1);
      }
      if(geneTable[index][7] != 0 && geneTable[index][7] != -1) {
        screen.markSpriteNeeded(geneTable[index][7]);
        screen.markSpriteNeeded(geneTable[index][7] + 1);
      }
    }
  }

  /**
   * Layers are drawn back to front, so later parts cover earlier ones.
   */
  public final void paint(Graphics graphics, int x, int y, boolean flipped, boolean selected, boolean hideMarker) {
    if(this.valid && this.sprites != null) {
      int screenWidth = ResourceStore.getWidth();
      int screenHeight = ResourceStore.getHeight();
      int drawX = x + this.offsetX;
      int drawY = y + this.offsetY;
      int spriteColumn = this.gender == 0 ? 3 : 7;
      // Parts 0, 3 and 5 are the three base body layers; parts 1, 2, 4, 6 and 7 are items in slots
      // 4, 3, 2, 1 and 0.
      for(int part = 0; part < 8; ++part) {
        int spriteIndex;
        switch(part) {
        case 0:
          spriteIndex = baseSprites[0][this.gender][this.skin];
          break;
        case 2:
          spriteIndex = geneTable[this.equipped[3]][spriteColumn];
          // A -1 item sprite falls back to a fixed per-gender default.
          if(spriteIndex == -1) {
            spriteIndex = this.gender == 0?79:171;
          }
          break;
        case 3:
          spriteIndex = baseSprites[1][this.gender][this.skin];
          break;
        case 4:
          spriteIndex = geneTable[this.equipped[2]][spriteColumn];
          if(spriteIndex == -1) {
            spriteIndex = this.gender == 0?101:193;
          }
          break;
        case 5:
          spriteIndex = baseSprites[2][this.gender][this.skin];
          break;
        case 6:
          spriteIndex = geneTable[this.equipped[1]][spriteColumn];
          if(spriteIndex == -1) {
            spriteIndex = this.gender == 0?69:161;
          }
          break;
        case 7:
          spriteIndex = geneTable[this.equipped[0]][spriteColumn];
          if(spriteIndex == -1) {
            spriteIndex = this.gender == 0?127:221;
          }
          break;
        default:
          spriteIndex = geneTable[this.equipped[4]][spriteColumn];
          if(spriteIndex == -1) {
            spriteIndex = this.gender == 0?121:213;
          }
          break;
        }
        if(spriteIndex != 0 && spriteIndex != -1) {
          // When slot 0 holds any item other than row 0, these four slot-1 sprites are drawn as
          // 71; all are gender-0 indices, so gender 1 is never swapped.
          if(part == 6 && (spriteIndex == 77 || spriteIndex == 73 || spriteIndex == 69 || spriteIndex == 75) && this.equipped[0] != 0) {
            spriteIndex = 71;
          }
          // The mirrored frame follows the normal one.
          if(flipped) {
            ++spriteIndex;
          }
          Sprite sprite;
          if((sprite = this.sprites[spriteIndex]) != null) {
            // The bob offset is added to drawX and drawY themselves, so the later layers 6 and 7
            // and the marker move with this layer.
            if(part == 5) {
              // Alternates every bobPeriod units of elapsed: even phases shift by bobX, bobY,
              // mirrored in x when flipped.
              if((this.elapsed / this.bobPeriod & 1L) == 0L) {
                if(!flipped) {
                  drawY += this.bobY;
                  drawX += this.bobX;
                } else {
                  drawY += this.bobY;
                  drawX -= this.bobX;
                }
              }
              // One window in three of blinkPeriod shows blinkFrame.
              if(this.elapsed / this.blinkPeriod % 3L == 0L) {
                sprite.setFrame(this.blinkFrame);
              } else {
                // Outside the blink window a new period and frame are picked on every paint, so
                // the window timing keeps shifting.
                this.blinkPeriod = Random.nextInt() % 3000 + 1000;
                this.blinkFrame = Random.nextInt() & 3;
                sprite.setFrame(0);
              }
            }
            // Draws only when the sprite box, placed from its anchor, overlaps the screen.
            if(drawX - sprite.getAnchorX() < screenWidth && drawY - sprite.getAnchorY() < screenHeight && drawX - sprite.getAnchorX() > -sprite.getWidth() && drawY - sprite.getAnchorY() > -sprite.getHeight()) {
              sprite.draw(graphics, drawX, drawY);
            }
          }
        }
      }
      // Selection takes priority over the new-character marker.
      if(!hideMarker) {
        Sprite marker = null;
        if(selected) {
          marker = this.sprites[253];
        } else if(this.isNew()) {
          marker = this.sprites[254];
        }
        if(marker != null) {
          // Sprite 55 (head layer, gender 0, skin 0) sets the marker place for every character: 2
          // pixels above its top, centred on its width and mirrored when flipped.
          int markerY = drawY - this.sprites[55].getAnchorY() - 2;
          int markerX;
          if((markerX = flipped?drawX + this.sprites[55].getAnchorX() - (this.sprites[55].getWidth() >> 1):drawX - this.sprites[55].getAnchorX() + (this.sprites[55].getWidth() >> 1)) - marker.getAnchorX() < screenWidth && markerY - marker.getAnchorY() < screenHeight && markerX - marker.getAnchorX() > -marker.getWidth() && markerY - marker.getAnchorY() > -marker.getHeight()) {
            marker.draw(graphics, markerX, markerY);
          }
        }
      }
    }
  }
  
  /**
   * Feeds the bob and blink timing in paint.
   */
  public final void addTime(int time) {
    this.elapsed += time;
  }
  
  /**
   * Steps past rows that cost nothing or have no name for this gender, adding every stepped row's
   * cost, so unlockCost covers the skipped rows too. From row 7 (cost 315) it stops at row 8 with
   * cost 400; at the table end the track becomes -1 with cost 0. It also clears the cached
   * unlockTotal.
   */
  private void advanceUnlock() {
    this.unlockTotal = 0;
    if(this.nextUnlock != -1) {
      int cost = 0;
      do {
        ++this.nextUnlock;
        if(this.nextUnlock < geneTable.length) {
          cost += geneTable[this.nextUnlock][1];
        }
      } while(this.nextUnlock < geneTable.length && (geneTable[this.nextUnlock][1] == 0 || !this.hasName(this.nextUnlock)));
      if(this.nextUnlock < geneTable.length) {
        this.unlockCost = cost;
      } else {
        this.nextUnlock = -1;
        this.unlockCost = 0;
      }
    }
  }

  /**
   * Also clears newUnlocks, so the unlock list starts again from this point.
   */
  public final void snapshot() {
    this.clearNewUnlocks();
    if(this.savedEquipped == null) {
      this.savedEquipped = new int[5];
    }
    for(int slot = 0; slot < 5; ++slot) {
      this.savedEquipped[slot] = this.equipped[slot];
    }
  }

  /**
   * snapshot must have run first; savedEquipped is allocated only there.
   */
  public final boolean hasChanged() {
    for(int slot = 0; slot < 5; ++slot) {
      if(this.savedEquipped[slot] != this.equipped[slot]) {
        return true;
      }
    }
    return false;
  }

  /**
   * True for any nonzero value; out-of-range indices count as not achieved.
   */
  public final boolean hasAchievement(int index) {
    return index >= 0 && index < this.achievements.length && this.achievements[index] != 0;
  }

  /**
   * Entries 0-4 belong to rollTasks and cannot be set here.
   */
  public final void setAchievement(int index, int value) {
    if(index >= 5 && index < this.achievements.length) {
      this.achievements[index] = value;
    }
  }

  public final int getAchievement(int index) {
    return index >= 0 && index < this.achievements.length?this.achievements[index]:0;
  }

  public final String getGroup() {
    return this.group == null?"":this.group;
  }

  /**
   * Only the slot is range-checked; item is stored as given.
   */
  public final void setEquipped(int slot, int item) {
    if(slot >= 0 && slot < 5) {
      this.equipped[slot] = item;
    }
  }

  /**
   * A zero anchor is never cached, so it is looked up again on each call.
   */
  public final int getHeadHeight() {
    if(cachedHeight == 0) {
      int spriteIndex = baseSprites[2][this.gender][this.skin];
      cachedHeight = this.sprites[spriteIndex].getAnchorY();
    }
    return cachedHeight;
  }
  
  public final int getEquipped(int slot) {
    return this.equipped[slot];
  }

  /**
   * Rating column 5 or 9 of the equipped row.
   */
  public final int getEquippedRating(int slot) {
    int column = this.gender == 0?5:9;
    return geneTable[this.equipped[slot]][column];
  }

  public final String getItemName(int item) {
    int column = this.gender == 0?2:6;
    return ResourceStore.text(geneTable[item][column]);
  }

  public static String getSlotName(int slot) {
    return ResourceStore.text(slotNameIds[slot]);
  }

  /**
   * Walks back from nextUnlock, or the table end, skipping unnamed rows, so names come newest
   * first, one for each counted unlock.
   */
  public final String[] getNewUnlockNames() {
    String[] names = new String[this.newUnlocks];
    int remaining = this.newUnlocks;
    int filled = 0;
    int index = this.nextUnlock != -1?this.nextUnlock:geneTable.length;
    while(remaining > 0) {
      if(!this.hasName(index - 1) && index > 0) {
        --index;
        continue;
      }
      names[filled] = this.getItemName(index - 1);
      ++filled;
      --remaining;
      --index;
    }
    return names;
  }

  public final boolean hasNewUnlocks() {
    return this.newUnlocks > 0;
  }

  public final void clearNewUnlocks() {
    this.newUnlocks = 0;
  }
    
  public final int getTotalScore() {
    return this.earned + this.bonus + this.score;
  }
  
  /**
   * Every branch adds to earned exactly what it takes from points, so earned always rises by the
   * full amount; the loop only decides how much of it also pays toward unlocks. Example: an item
   * one level below the zone with unlockCost 400 and 150 points gives 300 < 400, so cost drops to
   * 100; a later 60 points gives 120 >= 100, spends 50, unlocks, and the remaining 10 go on.
   */
  public final void addPoints(int points) {
    // Items below the zone level unlock at half cost.
    while(points > 0 && this.nextUnlock != -1 && this.unlockCost > 0 && geneTable[this.nextUnlock][0] <= this.zone.level) {
      if(geneTable[this.nextUnlock][0] == this.zone.level) {
        if(points >= this.unlockCost) {
          this.earned += this.unlockCost;
          points -= this.unlockCost;
          ++this.newUnlocks;
          this.advanceUnlock();
        } else {
          this.unlockCost -= points;
          this.earned += points;
          points = 0;
        }
      } else if(geneTable[this.nextUnlock][0] < this.zone.level) {
        // Points count double; an odd cost halves downward, so 315 needs 157 points.
        if(points << 1 >= this.unlockCost) {
          this.earned += this.unlockCost >> 1;
          points -= this.unlockCost >> 1;
          ++this.newUnlocks;
          this.advanceUnlock();
        } else {
          this.unlockCost -= points << 1;
          this.earned += points;
          points = 0;
        }
      } else {
        this.earned += points;
        points = 0;
      }
    }
    this.earned += points;
  }
  
  public final boolean isNew() {
    return !this.seen;
  }
  
  public final void setNew(boolean isNew) {
    this.seen = !isNew;
  }
  
  /**
   * Uses the cached total when positive; otherwise sums the target row's cost, if it has a name,
   * with the costs of the unnamed rows directly before it.
   */
  public final int getUnlockTotal() {
    if(this.nextUnlock != -1) {
      if(this.unlockTotal > 0) {
        return this.unlockTotal;
      } else {
        int total = 0;
        int back = 1;
        if(this.hasName(this.nextUnlock)) {
          total = geneTable[this.nextUnlock][1];
        }
        for(; !this.hasName(this.nextUnlock - back); ++back) {
          total += geneTable[this.nextUnlock - back][1];
        }
        return total;
      }
    } else {
      return 0;
    }
  }
  
  /**
   * Score is not written here; readFrom reads it from the scr key.
   */
  public final void writeTo(Hashtable data, boolean withGroup) {
    data.put("gen", new Integer(this.gender));
    data.put("cig", new Integer(this.nextUnlock));
    data.put("sfg", new Integer(this.unlockCost));
    data.put("sc", new Integer(this.skin));
    if(withGroup) {
      data.put("gr", this.group);
    }
    data.put("ta", this.encodeAchievements());
    data.put("ss", new Integer(this.equipped[4]));
    data.put("ps", new Integer(this.equipped[3]));
    data.put("st", new Integer(this.equipped[2]));
    data.put("hr", new Integer(this.equipped[1]));
    data.put("ht", new Integer(this.equipped[0]));
  }

  /**
   * Only positive counts are exported; each entry carries tag, a used value of 1, and count.
   */
  public final void writeCatches(Vector out) {
    Enumeration keys = this.catches.keys();
    while(keys.hasMoreElements()) {
      Integer key = (Integer)keys.nextElement();
      Integer count;
      if((count = (Integer)this.catches.get(key)).intValue() > 0) {
        Hashtable entry;
        (entry = new Hashtable()).put("tag", key);
        entry.put("used", new Integer(1));
        entry.put("count", count);
        out.addElement(entry);
      }
    }
  }
  
  /**
   * Concatenates entries 5 and up in decimal: values 1, 0, 2 give "102". decodeAchievements reads
   * one digit per entry.
   */
  private String encodeAchievements() {
    String text = "";
    for(int index = 5; index < this.achievements.length; ++index) {
      text = text + this.achievements[index];
    }
    return text;
  }
  
  /**
   * Each character becomes one entry from index 5, so "102" gives length 8 with entries 5-7 = 1,
   * 0, 2. Empty text gives a fresh array of 25 zeros.
   */
  private void decodeAchievements(String text) {
    if(text.length() > 0) {
      this.achievements = new int[5 + text.length()];
      int index = 5;
      int position = 0;
      while(index < this.achievements.length) {
        this.achievements[index] = Integer.parseInt("" + text.charAt(position));
        ++index;
        ++position;
      }
    } else {
      this.achievements = new int[25];
      for(int index = 0; index < this.achievements.length; ++index) {
        this.achievements[index] = 0;
      }
    }
  }

  public final void readFrom(Hashtable data, Vector catchList, boolean withEquipment) {
    // A missing gender becomes -1 and marks the character invalid.
    this.gender = data.get("gen") != null?((Integer)data.get("gen")).intValue():-1;
    if(this.gender != 0 && this.gender != 1) {
      this.valid = false;
    }
    this.nextUnlock = ((Integer)data.get("cig")).intValue();
    this.unlockCost = ((Integer)data.get("sfg")).intValue();
    this.skin = ((Integer)data.get("sc")).intValue();
    // Checked only while valid, because a bad gender cannot index baseSprites.
    if(this.valid && (this.skin < 0 || this.skin >= baseSprites[0][this.gender].length)) {
      this.valid = false;
      this.skin = 0;
    }
    int newScore = ((Integer)data.get("scr")).intValue();
    // If the new score rose by at least bonus, the bonus is dropped; otherwise it moves into
    // earned. Either way the bonus ends at zero.
    if(DCFish.bonusSync) {
      if(newScore - this.score >= this.bonus) {
        this.bonus = 0;
      } else {
        this.earned += this.bonus;
        this.bonus = 0;
      }
    }
    this.score = newScore;
    if(withEquipment) {
      // An invalid gender falls back to the gender-0 columns.
      int slotColumn = this.gender == 1?8:4;
      int spriteColumn = this.gender == 1?7:3;
      // Each received item must belong to its slot and have a valid sprite; a head item may have
      // none (sprite 0, no hat).
      int item;
      // A missing or negative value keeps the current item; a row that is out of range, in the
      // wrong slot or without a sprite marks the character invalid.
      if((item = data.get("ss") != null?((Integer)data.get("ss")).intValue():-1) > -1) {
        if(item < geneTable.length && geneTable[item][slotColumn] == 4 && geneTable[item][spriteColumn] > 0 && geneTable[item][spriteColumn] < 272) {
          this.setEquipped(4, item);
        } else {
          this.valid = false;
        }
      }
      if((item = data.get("ps") != null?((Integer)data.get("ps")).intValue():-1) > -1) {
        if(item < geneTable.length && geneTable[item][slotColumn] == 3 && geneTable[item][spriteColumn] > 0 && geneTable[item][spriteColumn] < 272) {
          this.setEquipped(3, item);
        } else {
          this.valid = false;
        }
      }
      if((item = data.get("st") != null?((Integer)data.get("st")).intValue():-1) > -1) {
        if(item < geneTable.length && geneTable[item][slotColumn] == 2 && geneTable[item][spriteColumn] > 0 && geneTable[item][spriteColumn] < 272) {
          this.setEquipped(2, item);
        } else {
          this.valid = false;
        }
      }
      if((item = data.get("hr") != null?((Integer)data.get("hr")).intValue():-1) > -1) {
        if(item < geneTable.length && geneTable[item][slotColumn] == 1 && geneTable[item][spriteColumn] > 0 && geneTable[item][spriteColumn] < 272) {
          this.setEquipped(1, item);
        } else {
          this.valid = false;
        }
      }
      if((item = data.get("ht") != null?((Integer)data.get("ht")).intValue():-1) > -1) {
        if(item < geneTable.length && geneTable[item][slotColumn] == 0 && geneTable[item][spriteColumn] >= 0 && geneTable[item][spriteColumn] < 272) {
          this.setEquipped(0, item);
        } else {
          this.valid = false;
        }
      }
    }
    // Null when the key is absent; getGroup turns that into an empty string.
    this.group = (String)data.get("gr");
    this.decodeAchievements((String)data.get("ta"));
    // Adds to the existing catch map without clearing it.
    if(catchList != null) {
      for(int index = 0; index < catchList.size(); ++index) {
        Hashtable entry;
        if((entry = (Hashtable)catchList.elementAt(index)) != null && !entry.isEmpty()) {
          Integer key = (Integer)entry.get("tag");
          Integer count = (Integer)entry.get("count");
          this.catches.put(key, count);
        }
      }
    }
    // A target without a name is moved on, and the cached total is rebuilt against the new
    // position.
    if(this.nextUnlock != -1) {
      if(!this.hasName(this.nextUnlock)) {
        this.advanceUnlock();
      }
      this.unlockTotal = this.computeUnlockTotal();
    }
  }
  
  public final String getZoneName() {
    return this.zone != null?this.zone.name:null;
  }
  
  /**
   * -1 both when the track is finished and when the next item needs a higher zone level.
   */
  public final int getCurrentUnlock() {
    if(this.nextUnlock == -1) {
      return -1;
    } else {
      return geneTable[this.nextUnlock][0] > this.zone.level?-1:this.nextUnlock;
    }
  }
  
  public final int getItemSlot(int item) {
    int column = this.gender == 0?4:8;
    return geneTable[item][column];
  }
  
  /**
   * Picks the nth item (counting from 0) of this slot in table order; for gender 0 slot 0 the rows
   * are 0, 5, 10, 16, ..., so nth 2 equips row 10. Too large an n leaves the slot unchanged.
   */
  public final void equipNth(int slot, int nth) {
    int count = 0;
    int column = this.gender == 0?4:8;
    for(int index = 0; index < geneTable.length; ++index) {
      int itemSlot;
      if((itemSlot = geneTable[index][column]) == slot && count == nth) {
        this.equipped[slot] = index;
        return;
      }
      if(itemSlot == slot) {
        ++count;
      }
    }
  }
  
  /**
   * The whole table once the track is finished.
   */
  public final int getLastUnlocked() {
    return this.nextUnlock == -1?geneTable.length - 1:this.nextUnlock - 1;
  }
  
  /**
   * Looks up the gender's name text once per row and caches whether it is non-empty; rows out of
   * range count as unnamed.
   */
  private boolean hasName(int item) {
    if(item >= 0 && item < geneTable.length) {
      if(nameCache == null) {
        nameCache = new byte[geneTable.length][];
      }
      if(nameCache[item] == null) {
        nameCache[item] = new byte[geneTable[item].length];
      }
      int column = this.gender == 0?2:6;
      // 0 = unchecked, 1 = no name, 2 = has a name
      if(nameCache[item][column] == 0) {
        nameCache[item][column] = 1;
        if(this.getItemName(item).length() > 0) {
          nameCache[item][column] = 2;
        }
      }
      return nameCache[item][column] == 2;
    } else {
      return false;
    }
  }
  
  /**
   * Missing fish start from zero.
   */
  public final void addCatch(int fish) {
    Integer current = (Integer)this.catches.get(new Integer(fish));
    int count = 0;
    if(current != null) {
      count = current.intValue();
    }
    ++count;
    this.catches.put(new Integer(fish), new Integer(count));
  }
  
  /**
   * Clears task usage and rolls the session results in entries 0-4 against the other character.
   */
  public final void startTasks(Genome other) {
    this.usedTasks = new boolean[25];
    this.rollTasks(other);
  }
  
  /**
   * Draws at random until it finds an achieved, unused index below 25, marks it used and returns
   * it; -1 once none remain.
   */
  public final int nextTask() {
    if(this.allTasksUsed()) {
      return -1;
    } else {
      int task;
      do {
        task = Random.nextInt() % 25;
      } while(!this.hasAchievement(task) || this.usedTasks[task]);
      this.usedTasks[task] = true;
      return task;
    }
  }

  /**
   * Each unit is worth 25 points through addPoints.
   */
  public final void reward(int amount) {
    this.addPoints(amount * 25);
    this.rewardCount += amount;
    this.rewarded = true;
  }
  
  /**
   * True when every achieved index is already used.
   */
  public final boolean allTasksUsed() {
    for(int task = 0; task < this.usedTasks.length; ++task) {
      if(!this.usedTasks[task] && this.hasAchievement(task)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns -1 when no zero entry exists in the range; otherwise draws at random until it hits an
   * index that is not achieved. With includeFirst false the draw is limited to 5-24.
   */
  public final int randomMissingAchievement(boolean includeFirst) {
    int missing = 0;
    for(int index = includeFirst ? 0 : 5; index < this.achievements.length; ++index) {
      if(this.achievements[index] == 0) {
        missing = 1;
      }
    }
    if(missing == 0) {
      return -1;
    }
    int pick;
    do {
      if(includeFirst) {
        pick = Random.nextInt() % 25;
      } else {
        pick = Random.nextInt() % 20 + 5;
      }
    } while(this.hasAchievement(pick));
    return pick;
  }
  
  /**
   * Entries 0-4 each become 1 or 2: entries 0, 1 and 3 use coin flips, entry 0 being forced to 1
   * once every fish in scoreTable has been caught; entry 2 is 1 when this total score beats the
   * other's, and entry 4 when this catch total does.
   */
  private void rollTasks(Genome other) {
    this.achievements[0] = this.getCatchTotal() > 0 && this.catches.size() < DCFish.scoreTable.size() && (Random.nextInt() & 1) == 1?1:2;
    if(DCFish.scoreTable.size() == this.catches.size()) {
      this.achievements[0] = 1;
    }
    this.achievements[1] = (Random.nextInt() & 1) == 1?1:2;
    this.achievements[2] = this.getTotalScore() > other.getTotalScore()?1:2;
    this.achievements[3] = (Random.nextInt() & 1) == 1?1:2;
    this.achievements[4] = this.getCatchTotal() > other.getCatchTotal()?1:2;
  }
  
  /**
   * Sum of all counts, not the number of kinds.
   */
  public final int getCatchTotal() {
    if(this.catches == null) {
      return 0;
    } else {
      Enumeration keys = this.catches.keys();
      int total = 0;
      
      while(keys.hasMoreElements()) {
        Integer key = (Integer)keys.nextElement();
        total += ((Integer)this.catches.get(key)).intValue();
      }
      
      return total;
    }
  }
  
  public final int getCatchCount(int fish) {
    if(this.catches == null) {
      return 0;
    } else {
      Integer count;
      return (count = (Integer)this.catches.get(new Integer(fish))) == null?0:count.intValue();
    }
  }
  
  /**
   * Takes the slot's items in table order and tries the item at a random position; if that one is
   * equipped or unnamed, the target moves to the next position. When the target runs past the
   * slot's items it returns the first named item that is not equipped, or row 0's name if none
   * exists.
   */
  public final String getRandomOtherItemName(int slot) {
    int target = Random.nextInt() % 5;
    int column = this.gender == 0?4:8;
    int fallback = 0;
    int count = 0;
    for(int index = 0; index < geneTable.length; ++index) {
      if(geneTable[index][column] == slot) {
        if(fallback == 0 && index != this.getEquipped(slot) && this.hasName(index)) {
          fallback = index;
        }
        if(count == target) {
          if(index != this.getEquipped(slot) && this.hasName(index)) {
            return this.getItemName(index);
          }
          ++target;
        }
        ++count;
      }
    }
    return this.getItemName(fallback);
  }
  
  public final String getEquippedName(int slot) {
    return this.getItemName(this.getEquipped(slot));
  }
  
  /**
   * Names come from element 0 of the scoreTable Vector for the chosen fish.
   */
  public final String getRandomFishName(boolean caught) {
    if(caught) {
      int pick = Random.nextInt() % this.catches.size();
      Enumeration keys = this.catches.keys();
      for(int position = 0; keys.hasMoreElements() && position <= pick; ++position) {
        Integer key = (Integer)keys.nextElement();
        if(position == pick) {
          return (String)((Vector)DCFish.scoreTable.get(key)).elementAt(0);
        }
      }
    } else {
      if(DCFish.scoreTable.size() == this.catches.size()) {
        return "";
      }
      // Caught kinds push pick and position up together, so pick counts only uncaught kinds: with
      // pick 1 over A (caught), B, C, A moves pick to 2, B has position 1, and C at position 2 is
      // returned, the second uncaught kind.
      int pick = Random.nextInt() % (DCFish.scoreTable.size() - this.catches.size());
      Enumeration keys = DCFish.scoreTable.keys();
      int position = 0;
      while(keys.hasMoreElements() && position <= pick) {
        Integer key = (Integer)keys.nextElement();
        if(this.getCatchCount(key.intValue()) > 0) {
          ++pick;
          ++position;
          continue;
        }
        if(position == pick) {
          return (String)((Vector)DCFish.scoreTable.get(key)).elementAt(0);
        }
        ++position;
      }
    }
    return "";
  }
  
  /**
   * Fills only unset achievements from other; the group follows other only when DCFish.syncGroup
   * is set.
   */
  public final void merge(Genome other) {
    if(other != null) {
      for(int index = 0; index < this.achievements.length; ++index) {
        if(this.achievements[index] == 0) {
          this.achievements[index] = other.getAchievement(index);
        }
      }
      if(DCFish.syncGroup) {
        this.group = other.group;
      }
      this.mergeProgress(other);
    }
  }
  
  /**
   * Same bonus rule as readFrom, but the score becomes other's full total of earned, bonus and
   * score.
   */
  public final void mergeScore(Genome other) {
    int total = other.getTotalScore();
    if(other.score - this.score >= this.bonus) {
      this.bonus = 0;
    } else {
      this.earned += this.bonus;
      this.bonus = 0;
    }
    this.score = total;
  }
  
  /**
   * The track keeps whichever position is further on, and a finished track on other finishes this
   * one.
   */
  public final void mergeProgress(Genome other) {
    if(this.nextUnlock != -1 && other.nextUnlock != -1 && this.nextUnlock < other.nextUnlock) {
      this.nextUnlock = other.nextUnlock;
      this.unlockCost = other.unlockCost;
      this.unlockTotal = this.computeUnlockTotal();
    } else if(this.nextUnlock != -1 && other.nextUnlock == -1) {
      this.nextUnlock = -1;
      this.unlockCost = 0;
    }
    // For each fish in scoreTable keeps the larger count and adds fish that only other has caught.
    Enumeration keys = DCFish.scoreTable.keys();
    while(keys.hasMoreElements()) {
      Integer key = (Integer)keys.nextElement();
      Integer otherCount = new Integer(other.getCatchCount(key.intValue()));
      if(this.catches.containsKey(key)) {
        if(this.getCatchCount(key.intValue()) < other.getCatchCount(key.intValue())) {
          this.catches.remove(key);
          this.catches.put(key, otherCount);
        }
        continue;
      }
      if(other.getCatchCount(key.intValue()) > 0 && otherCount.intValue() > 0) {
        this.catches.put(key, otherCount);
      }
    }
  }
  
  public static int getItemCount() {
    return geneTable.length;
  }
  
  /**
   * Item 37 is word 1, bit 5.
   */
  public static boolean isFlagged(int item) {
    return (flags[item >> 5] & 1 << (item & 31)) != 0;
  }

  public static void setFlag(int item, boolean set) {
    if(set) {
      flags[item >> 5] |= 1 << (item & 31);
    } else {
      flags[item >> 5] &= ~(1 << (item & 31));
    }
  }
  
  public static void clearFlags() {
    for(int index = 0; index < flags.length; ++index) {
      flags[index] = 0;
    }
  }
  
  /**
   * Flags the newUnlocks rows directly below nextUnlock, or below the table end, skipping unnamed
   * ones.
   */
  public final void flagNewUnlocks() {
    int remaining = this.newUnlocks;
    int end = this.nextUnlock != -1?this.nextUnlock:geneTable.length;
    while(remaining > 0) {
      if(this.hasName(end - remaining)) {
        setFlag(end - remaining, true);
      }
      --remaining;
    }
  }
  
  /**
   * Excludes score, unlike getTotalScore.
   */
  public final int getEarned() {
    return this.earned + this.bonus;
  }

  /**
   * When unlockCost exceeds the target row's own cost, sums row costs backward from the target
   * until they reach it. Example: target row 8 (cost 400) with unlockCost 715 adds 400, then row
   * 7's 315, and returns 715. Otherwise it returns 0, and getUnlockTotal computes the total on
   * demand.
   */
  private int computeUnlockTotal() {
    int total = 0;
    if(this.nextUnlock != -1) {
      int index = this.nextUnlock;
      if(this.unlockCost > geneTable[this.nextUnlock][1]) {
        for(; this.unlockCost > total && index > 0; total += geneTable[index][1], --index) {
        }
      }
    }
    return total;
  }
  
  static {
    geneTable = new int[][]{{1, 0, 463, 0, 0, 1, 463, 0, 0, 2}, {1, 0, 443, 71, 1, 3, 484, 163, 1, 3}, {1, 0, 423, 97, 2, 3, 464, 189, 2, 1}, {1, 0, 433, 81, 3, 1, 474, 173, 3, 3}, {1, 0, 448, 117, 4, 3, 489, 209, 4, 1}, {1, 0, 453, 127, 0, 1, 453, 219, 0, 1}, {1, 315, 425, 101, 2, 1, 466, 193, 2, 1}, {1, 315, 432, 79, 3, 2, 473, 171, 3, 1}, {1, 400, 446, 77, 1, 1, 487, 169, 1, 3}, {1, 400, 447, 115, 4, 2, 488, 207, 4, 1}, {1, 400, 456, 133, 0, 1, 456, 225, 0, 1}, {1, 400, 428, 107, 2, 3, 469, 199, 2, 3}, {1, 400, 436, 87, 3, 1, 477, 179, 3, 1}, {2, 530, 444, 73, 1, 2, 485, 161, 1, 2}, {2, 530, 450, 121, 4, 1, 491, 213, 4, 3}, {2, 673, 438, 91, 3, 2, 479, 183, 3, 3}, {2, 673, 458, 137, 0, 2, 458, 229, 0, 2}, {2, 673, 427, 105, 2, 3, 468, 197, 2, 2}, {2, 673, 462, 145, 0, 2, 462, 237, 0, 2}, {2, 673, 434, 83, 3, 3, 475, 175, 3, 2}, {3, 660, 454, 129, 0, 3, 454, 221, 0, 3}, {3, 660, 445, 75, 1, 1, 486, 159, 1, 1}, {3, 842, 431, 113, 2, 2, 472, 205, 2, 1}, {3, 842, 439, 93, 3, 2, 480, 185, 3, 2}, {3, 842, 460, 141, 0, 3, 460, 233, 0, 3}, {3, 842, 426, 103, 2, 2, 467, 195, 2, 2}, {3, 842, 449, 119, 4, 3, 490, 211, 4, 3}, {4, 1320, 442, 69, 1, 2, 483, 165, 1, 2}, {4, 1320, 455, 131, 0, 2, 455, 223, 0, 2}, {4, 1685, 429, 109, 2, 2, 470, 201, 2, 3}, {4, 1685, 451, 123, 4, 2, 492, 215, 4, 2}, {4, 1685, 435, 85, 3, 1, 476, 177, 3, 1}, {4, 1685, 441, 67, 1, 3, 482, 167, 1, 1}, {4, 1685, 457, 135, 0, 2, 457, 227, 0, 2}, {5, 2640, 424, 99, 2, 1, 465, 191, 2, 3}, {5, 2640, 452, 125, 4, 1, 493, 217, 4, 2}, {5, 3370, 437, 89, 3, 3, 478, 181, 3, 3}, {5, 3370, 459, 139, 0, 1, 459, 231, 0, 1}, {5, 3370, 440, 95, 3, 3, 481, 187, 3, 2}, {5, 3370, 430, 111, 2, 1, 471, 203, 2, 2}, {5, 3370, 461, 143, 0, 3, 461, 235, 0, 3}};
    // Indexed as part, gender, skin; baseSprites[2][0][0] is sprite 55, which paint uses to place
    // markers.
    baseSprites = new int[][][]{{{63, 65}, {155, 157}}, {{59, 61}, {151, 153}}, {{55, 57}, {147, 149}}};
    slotNameIds = new int[]{420, 421, 418, 419, 422};
    // One bit per item.
    FLAG_WORDS = (geneTable.length >> 5) + 1;
    flags = new int[FLAG_WORDS];
    // One text id for each achievement index 0-24.
    ACHIEVEMENT_TEXT_IDS = new int[]{744, 745, 746, 747, 748, 704, 706, 708, 710, 712, 714, 716, 718, 720, 722, 724, 726, 728, 730, 732, 734, 736, 738, 740, 742};
  }
}

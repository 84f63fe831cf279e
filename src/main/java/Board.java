/*
 * Keeps the game's persistent state in static fields and moves it between memory and RMS record
 * stores. Per-slot settings and the score live in saveBuffer, and one shared table holds the
 * profile names, the selected slot and a ten-row high-score list. load and save pair loadRecord
 * and saveRecord with restoreState and packState over a fixed ten-byte layout, while storeScore
 * edits the table rows and then calls saveTable. Instances add resource reading as raw bytes, as
 * bytes XORed with a rolling key, or as marker-prefixed text turned into a String.
 */
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class Board {
	private GameScreen game;

	static byte[] saveBuffer;
	static boolean lightOn;
	static boolean spacedListing;

	static byte keyDown;
	static byte keyMenu;
	static byte keyFire;
	static byte keySelect;
	static byte keyLeft;
	static byte keyRight;
	static byte keyUp = -59;

	static int highestLevel;
	static int level;
	static int savedLevel;
	static int saveState;
	static int resourceSize;
	static int recordSize;
	static int rowCount;
	static byte nameLength;
	static int dataOffset;
	static byte headerSize;

	static byte playerCount;
	static byte[] table;
	static byte selected;
	static byte highlightIndex;

	static boolean soundOn;
	static boolean vibroOn;
	static byte blankCode;

	/**
	 * Sized when an instance is made, after the static block has set resourceSize to 2048, so it
	 * holds 2050 bytes; loadResource fills only the first 2048.
	 */
	byte[] resourceData = new byte[resourceSize + 2];
	private static String storeName;

	static {
		keyDown     = -60;
		keyLeft     = -61;
		keyRight    = -62;
		keySelect   = -26;
		keyFire     = -1;
		keyMenu     = -4;
		storeName   = "BB";
		selected    = 0;
		highestLevel = 1;
		soundOn     = true;
		vibroOn     = true;
		lightOn     = true;
		level       = 1;
		savedLevel  = 0;
		saveState   = 0;
		resourceSize = 2048;
		recordSize  = 1280;
		saveBuffer  = new byte[recordSize];
		table       = new byte[recordSize];
		highlightIndex = -1;
		headerSize  = 12;
		nameLength  = 7;
		playerCount = 7;
		// With 7 profiles of 7 name bytes after a 12-byte header this is 61. High-score row r then
		// starts at 61 + 9 * r, so row 1 spans bytes 70 to 78 and row 10 spans bytes 151 to 159,
		// all inside the 1280-byte table.
		dataOffset  = playerCount * nameLength + headerSize;
		rowCount    = 10;
		spacedListing = true;
		blankCode   = 27;
	}

	public Board(GameScreen game) {
		this.game   = game;
	}

	public Board() {
	}

	/**
	 * Places GameScreen.score for the selected profile into high-score rows 1 to rowCount, then
	 * saves the table; nothing changes when no row qualifies or the score is not positive.
	 */
	static final void storeScore() {
		int targetScore = GameScreen.score;
		int rowSize     = nameLength + 2;
		int insertAfter = 0;

		// The target row is the first row that already holds this exact score under the selected
		// name, or else the first row with a lower score; e.g. scores 500, 300, 100 and a new 200
		// give row 3.
		int row = 1;
		while (true) {
			if (row > rowCount)
				break;
			int rowOffset = dataOffset + rowSize * row;
			int rowScore  = GameScreen.toShort(table[rowOffset], table[rowOffset + 1]);
			String selectedName = playerName(selected, false);
			String rowName      = playerName((byte) row, true);
			if (rowScore == targetScore && sameText(selectedName, rowName)) {
				insertAfter = row;
				break;
			}
			if (rowScore < targetScore) {
				insertAfter = row;
				break;
			}
			row++;
		}

		if (insertAfter > 0 && targetScore > 0) {
			int rowOffset = dataOffset + rowSize * insertAfter;
			// By default every row from the target down to rowCount minus one slides one place
			// down and the last row drops off; for row 3 of 10 that is 7 rows, 63 bytes.
			int tailLen   = (rowCount - insertAfter) * rowSize;
			boolean needScan = false;
			if (tailLen > 0)
				needScan = true;
			if (insertAfter >= rowCount)
				needScan = false;

			if (needScan) {
				// If the selected name already appears at or below the target, only the rows above
				// that entry shift, so the old entry is overwritten instead of duplicated: a match
				// at row 5 with target 3 moves rows 3 and 4 only (18 bytes), and a match at the
				// target itself shifts nothing.
				for (int i = insertAfter; i <= rowCount; i++) {
					String selectedName = playerName(selected, false);
					String candidateName = playerName((byte) i, true);
					if (sameText(selectedName, candidateName)) {
						tailLen = (i - insertAfter) * rowSize;
						break;
					}
				}
			}

			if (tailLen > 0) {
				// Copying through a separate array keeps the overlapping move from reading bytes
				// it has already overwritten.
				byte[] tail = new byte[tailLen];
				for (int i = 0; i < tailLen; i++)
					tail[i] = table[i + rowOffset];
				for (int i = 0; i < tailLen; i++)
					table[i + rowOffset + rowSize] = tail[i];
			}
			// The row's name bytes come from the selected profile's name slot in the header area,
			// and the score goes into the row's first two bytes.
			for (int i = 0; i < nameLength; i++)
				table[i + rowOffset + 2] = table[i + selected * nameLength + headerSize];

			byte[] encoded = GameScreen.toSignedBytes(GameScreen.score);
			table[rowOffset]     = encoded[0];
			table[rowOffset + 1] = encoded[1];
			saveTable();
			return;
		}
	}

	private static final void resetDefaults() {
		highestLevel = 1;
		soundOn  = true;
		vibroOn  = true;
		lightOn  = true;
		level    = 1;
		GameScreen.difficulty = 0;
		GameScreen.score = 0;
		saveState = 0;
		savedLevel = 0;
	}

	/**
	 * Reads the single record of the named store into target. When the store does not hold exactly
	 * one record, or any step throws, the settings are reset, packed into bytes 0 to 9 of target
	 * and written back, so the caller always gets a usable buffer.
	 */
	static final byte[] loadRecord(String recordName, byte[] target) {
		boolean restored = false;
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			if (store.getNumRecords() == 1) {
				store.getRecord(1, target, 0);
				restored = true;
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		if (!restored) {
			resetDefaults();
			target = packState(target);
			saveRecord(recordName, target);
		}
		return target;
	}

	/**
	 * Keeps at most one record per store: an existing record is removed by deleting and recreating
	 * the store before the new data is added, so loadRecord can read it back as record 1. Failures
	 * are swallowed after an attempt to close the store.
	 */
	private static final void saveRecord(String recordName, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			if (store.getNumRecords() == 1) {
				store.closeRecordStore();
				if (RecordStore.listRecordStores() != null)
					RecordStore.deleteRecordStore(recordName);
				store = RecordStore.openRecordStore(recordName, true);
			}
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception closeEx) {
			}
		}
	}

	static final void load() {
		// Each profile slot has its own store, named storeName followed by the slot number; for
		// example slot 3 gives "BB3".
		saveBuffer = loadRecord(new StringBuffer().append(storeName).append(selected).toString(), saveBuffer);
		saveBuffer = restoreState(saveBuffer);
	}

	static final void save() {
		saveBuffer = packState(saveBuffer);
		saveRecord(new StringBuffer().append(storeName).append(selected).toString(), saveBuffer);
	}

	/**
	 * Reads up to 2050 bytes of the named .png resource and copies the first resourceSize of them
	 * into resourceData; on any exception resourceData keeps its previous contents.
	 */
	protected final void loadResource(String name) {
		byte[] raw = new byte[resourceSize + 2];
		try {
			InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".png").toString());
			stream.read(raw);
			stream.close();
			for (int i = 0; i < resourceSize; i++)
				resourceData[i] = raw[i];
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns a buffer of the requested length; bytes that were not read stay zero, and on failure
	 * the whole buffer does.
	 */
	protected final byte[] readResource(String name, int length) {
		byte[] buffer = new byte[length];
		try {
			InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".png").toString());
			stream.read(buffer);
			stream.close();
		} catch (Exception ex) {
		}
		return buffer;
	}

	/**
	 * Each byte is XORed with a key that starts at the low byte of key and grows by one per byte,
	 * wrapping within the byte range; e.g. key 5 uses 5, 6, 7 and so on. Running the same key over
	 * the result restores the input.
	 */
	protected final byte[] readXorResource(String name, int length, int key) {
		byte[] buffer = readResource(name, length);
		byte seed = (byte) key;
		for (int i = 0; i < length; i++) {
			buffer[i] ^= seed;
			seed++;
		}
		return buffer;
	}

	/**
	 * Turns resourceData into text: the first two bytes must match the checked marker values or an
	 * empty string results, and later bytes become characters until a zero byte or the end of the
	 * data.
	 */
	public final String readText(String name) {
		String result = "";
		loadResource(name);
		int index = 0;

		while (index < resourceSize) {
			int current = resourceData[index];
			if (current < 0)
				current += 256;
			if (current == 0)
				break;
			// bytes 192..255 map to the Cyrillic block starting at U+0410
			if (current >= 192 & current <= 255)
				current += 848;
			// The marker check runs only at index 0 and then jumps to index 2, so the marker bytes
			// are never appended.
			if (index == 0) {
				if (current != 95)
					break;
				int next = resourceData[1];
				if (next == 94) {
					index = 2;
				} else {
					if (resourceData[1] != 38)
						break;
					index = 2;
				}
			} else {
				result = new StringBuffer().append(result).append((char) current).toString();
				index++;
			}
		}
		return result;
	}

	/**
	 * Builds a name from nameLength table bytes. They come from profile slot row in the header
	 * area when fromTable is false, or from the name part of high-score row row when it is true;
	 * each byte is adjusted and shifted by 64 to form a character.
	 */
	static final String playerName(byte row, boolean fromTable) {
		String result = "";
		byte[] source = table;
		int sourceIndex = row * nameLength + headerSize;
		int rowSize = nameLength + 2;
		if (fromTable)
			sourceIndex = dataOffset + rowSize * row + 2;
		for (int col = 0; col < nameLength; col++) {
			// highlightIndex marks one column by wrapping its character in angle brackets; the
			// default -1 matches no column.
			if (col == highlightIndex)
				result = new StringBuffer().append(result).append("<").toString();
			byte ch = source[sourceIndex + col];
			if (ch == 0)
				ch = -19;
			if (ch == blankCode)
				ch = -32;
			result = new StringBuffer().append(result).append((char) (ch + 64)).toString();
			if (col == highlightIndex)
				result = new StringBuffer().append(result).append(">").toString();
		}
		return result;
	}

	static final void loadTable() {
		table = loadRecord(storeName, table);
		// Byte 10 of the table record holds the selected profile slot, just after the ten settings
		// bytes that loadRecord may pack in.
		selected = table[10];
	}

	static final void saveTable() {
		table[10] = selected;
		saveRecord(storeName, table);
	}

	/**
	 * Copies one 9-byte high-score row: two score bytes, then nameLength name bytes.
	 */
	static final byte[] getRow(int row) {
		int rowSize = nameLength + 2;
		byte[] result = new byte[rowSize];
		for (int i = 0; i < rowSize; i++)
			result[i] = table[rowSize * row + i + dataOffset];
		return result;
	}

	/**
	 * Inverse of packState over the same ten-byte layout; the data array itself is returned
	 * unchanged.
	 */
	private static final byte[] restoreState(byte[] data) {
		highestLevel = data[0];
		soundOn   = data[1] > 0;
		vibroOn   = data[2] > 0;
		lightOn   = data[3] > 0;
		level     = data[4];
		GameScreen.difficulty = data[5];
		GameScreen.score = GameScreen.toShort(data[6], data[7]);
		saveState  = data[8];
		savedLevel = data[9];
		return data;
	}

	static final boolean sameText(String left, String right) {
		int leftLen = left.length();
		boolean equal = leftLen == right.length();
		if (equal) {
			for (int i = 0; i < leftLen; i++)
				if (left.charAt(i) != right.charAt(i))
					return false;
		}
		return equal;
	}

	/**
	 * Left-pads the row's score with zeros to four digits, e.g. 42 becomes 0042; longer numbers
	 * are left as they are.
	 */
	static final String formatNumber(byte[] data) {
		String prefix = "";
		String digits = String.valueOf(GameScreen.toShort(data[0], data[1]));
		for (int i = digits.length(); i < 4; i++)
			prefix = new StringBuffer().append(prefix).append("0").toString();
		return new StringBuffer().append(prefix).append(digits).toString();
	}

	/**
	 * Concatenates rows 1 to rowCount into one string, with each entry ending in a '{' character.
	 */
	final String buildListing() {
		String result = "";
		int leftCol = GameCanvas.screenWidth / 2;

		for (byte row = 1; row <= rowCount; row = (byte) (row + 1)) {
			byte[] rowData = getRow(row);
			String line = "";
			if (spacedListing)
				line = " ";
			// An extra space before one-digit row numbers keeps them aligned with row 10.
			if (row < 10)
				line = new StringBuffer().append(line).append(" ").toString();
			line = new StringBuffer().append(line).append(row).append(".").toString();
			if (spacedListing)
				line = new StringBuffer().append(line).append(" ").toString();
			line = new StringBuffer().append(line).append(playerName(row, true)).toString();
			// Pads with spaces until the rendered width reaches half the screen, so every score
			// starts in the same column.
			while (GameCanvas.textWidth(line) < leftCol) {
				line = new StringBuffer().append(line).append(" ").toString();
			}
			if (spacedListing)
				line = new StringBuffer().append(line).append(" ").toString();
			line = new StringBuffer().append(line).append(formatNumber(rowData)).append("{").toString();
			result = new StringBuffer().append(result).append(line).toString();
		}
		return result;
	}

	static final void setRow(int row, byte[] data) {
		int rowSize = nameLength + 2;
		for (int i = 0; i < rowSize; i++)
			table[rowSize * row + i + dataOffset] = data[i];
	}

	/**
	 * Layout: byte 0 is the highest level, bytes 1 to 3 are the sound, vibration and light flags
	 * as 0 or 1, byte 4 is the level, byte 5 the difficulty, bytes 6 and 7 the score from
	 * GameScreen.toSignedBytes, byte 8 saveState and byte 9 savedLevel.
	 */
	private static final byte[] packState(byte[] data) {
		data[0] = (byte) highestLevel;

		data[1] = 0;
		if (soundOn)
			data[1] = 1;

		data[2] = 0;
		if (vibroOn)
			data[2] = 1;

		data[3] = 0;
		if (lightOn)
			data[3] = 1;

		data[4] = (byte) level;
		data[5] = GameScreen.difficulty;

		byte[] encoded = GameScreen.toSignedBytes(GameScreen.score);
		data[6] = encoded[0];
		data[7] = encoded[1];

		data[8] = (byte) saveState;
		data[9] = (byte) savedLevel;
		return data;
	}
}

/*
 * Keeps 16 bytes in record 1 of a record store. The constructor loads them, getValue and setValue
 * work on the in-memory buffer, and only save writes the whole buffer back, so changes are lost
 * unless save is called.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {
	private int recordId;
	private byte[] data;

	public SaveData() {
		this.data = new byte[16];
		this.recordId = 1;
		this.load();
	}

	public final void save() {
		System.out.println("RMS ---- SaveFile ");
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("jhStorm_v2", true);
		} catch (Exception e) {
		}
		if (rs == null) {
			System.out.println("RMS ---- SaveFile error 1:openRecordStore");
			return;
		}
		try {
			rs.setRecord(this.recordId, this.data, 0, this.data.length);
		} catch (Exception e2) {
			System.out.println("RMS ---- SaveFile error 2:setRecord");
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
		System.out.println("RMS ---- SaveFile OK");
	}

	private void load() {
		System.out.println("RMS ---- LoadData");
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("jhStorm_v2", true);
		} catch (Exception e) {
		}
		if (rs == null) {
			System.out.println("RMS ---- LoadData error 1: openRecordStore");
			return;
		}
		try {
			// On first run a zeroed 16-byte record is added, and it becomes record 1 for later
			// getRecord and setRecord calls.
			if (rs.getNumRecords() == 0) {
				System.out.println("RMS ---- LoadData: FirstRun");
				this.data = new byte[16];
				rs.addRecord(this.data, 0, 16);
			} else {
				this.data = rs.getRecord(this.recordId);
			}
		} catch (Exception e2) {
			System.out.println("RMS ---- LoadData error 2: getNumRecords");
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
		System.out.println("RMS ---- LoadData OK");
	}

	/**
	 * A field descriptor packs its byte length in bits 28 to 30 and its offset in the low 16 bits,
	 * so 0x20000004 means 2 bytes at offset 4.
	 */
	private static int sizeOf(int packed) {
		return packed >> 28 & 0x7;
	}

	private static int offsetOf(int packed) {
		return packed & 0xFFFF;
	}

	public final int getValue(int index) {
		return this.readValue(index, 0);
	}

	/**
	 * Bytes are read unsigned and little-endian: with data[4] = 0x34 and data[5] = 0x12, that
	 * descriptor reads 0x1234. Bytes at position 16 or beyond are never read.
	 */
	private int readValue(int packed, int subIndex) {
		int value = 0;
		int size = sizeOf(packed);
		int pos;
		if ((pos = offsetOf(packed) + subIndex * size) >= 16) {
			return 0;
		}
		int p = pos;
		int i = 0;
		while (p < 16 && i < size) {
			int n = this.data[p] + 256 & 0xFF;
			value += n << (i << 3);
			++i;
			++p;
		}
		return value;
	}

	/**
	 * The value comes first here, while getValue takes only the descriptor.
	 */
	public final void setValue(int value, int packed) {
		this.writeValue(value, packed, 0);
	}

	/**
	 * Stores the low bytes of value, least significant first, and drops the higher bits, so 300 in
	 * a 1-byte field stores 44.
	 */
	private void writeValue(int value, int packed, int subIndex) {
		int size = sizeOf(packed);
		int pos;
		if ((pos = offsetOf(packed) + subIndex * size) >= 16) {
			return;
		}
		int p = pos;
		int i = 0;
		while (p < 16 && i < size) {
			this.data[p] = (byte) (value & 0xFF);
			value >>= 8;
			++i;
			++p;
		}
	}
}

package com.bt.platform.orientdb.storage.jni;

/**
 * adapter of allocate & access off-heap memory
 */
public interface DirectMemory {

	/**
	 * Sizes in bytes of Java primitives, e.g. CHAR_SIZE is 2 and LONG_SIZE is 8, for stepping a
	 * pointer from one value to the next.
	 */
	int CHAR_SIZE = Character.BYTES;
	
	int SHORT_SIZE = Short.BYTES;
	
	int INT_SIZE = Integer.BYTES;
	
	int LONG_SIZE = Long.BYTES;
	
	int FLOAT_SIZE = Float.BYTES;
	
	int DOUBLE_SIZE = Double.BYTES;
	
	int getAddressSize();
	
	/**
	 * Returns the allocated block as a raw pointer held in a long, the form every accessor here
	 * takes.
	 */
	long allocate(long size);
	
	void free(long pointer);
	
	//get the address it points to
	long getAddress(long pointer);
	
	//put the address to the pointer, point to the address
	void putAddress(long pointer, long address);
	
	//put a byte to pointer
	void putByte(long pointer, byte b);
	
	//get the byte
	byte getByte(long pointer);
	
	void putBoolean(long pointer, boolean b);
	
	boolean getBoolean(long pointer);
	
	void putChar(long pointer, char c);
	
	char getChar(long pointer);
	
	short getShort(long pointer);
	
	void putShort(long pointer, short s);
	
	
	int getInt(long pointer);
	
	void putInt(long pointer, int i);
	
	long getLong(long pointer);
	
	void putLong(long pointer, long l);
	
	float getFloat(long pointer);
	
	void putFloat(long pointer, float f);
	
	double getDouble(long pointer);
	
	void putDouble(long pointer, double d);
	
	void getBytes(long pointer, byte[] bytes, long offset, long length);
	
	void putBytes(long pointer, byte[] bytes, long offset, long length);
	
	void copy(long srcPointer, long desPointer, long size);
	
	
	public static class Factory {
		/**
		 * Callers get UnsafeMemory.INSTANCE rather than a new implementation per call.
		 */
		public static DirectMemory getInstance() {
			return UnsafeMemory.INSTANCE;
		}
	}
}

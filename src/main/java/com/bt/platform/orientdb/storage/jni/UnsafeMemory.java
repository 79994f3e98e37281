/*
 * Reads and writes raw native memory through sun.misc.Unsafe, behind the DirectMemory interface. A
 * static initializer obtains the Unsafe singleton by reading its private field inside a privileged
 * action, and caches the pointer width and the byte-array base offset. Every method forwards
 * directly to Unsafe using absolute addresses. Callers therefore own each block from allocate
 * until free and must pass only addresses inside a live block.
 */
package com.bt.platform.orientdb.storage.jni;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import sun.misc.Unsafe;

final class UnsafeMemory implements DirectMemory{
	
	private static Unsafe UNSAFE;
	
	/**
	 * Native pointer width in bytes, 4 or 8, as reported by Unsafe; getAddress and putAddress read
	 * and write that many bytes.
	 */
	private static int ADDRESS_SIZE;
	
	/**
	 * Offset of element 0 within a byte[] object; array offset 3 becomes ARRAY_BASE_OFFSET + 3
	 * when passed to copyMemory.
	 */
	private static long ARRAY_BASE_OFFSET;

	/**
	 * Static initializers run in textual order, so this instance is created before the block below
	 * sets UNSAFE; that works only because the constructor reads no static state.
	 */
	static UnsafeMemory INSTANCE = new UnsafeMemory();
	
	static{
		// Any failure becomes a RuntimeException, so class initialisation fails and every later
		// use of the class throws NoClassDefFoundError.
		try {
			//force a privileged access to Unsafe
			PrivilegedExceptionAction<Unsafe> action = new PrivilegedExceptionAction<Unsafe>() {
				public Unsafe run() throws Exception {
				    Field field = Unsafe.class.getDeclaredField("theUnsafe");
				    field.setAccessible(true);
				    return (Unsafe) field.get(null);
				}
			};
			UNSAFE = AccessController.doPrivileged(action);
			ADDRESS_SIZE = UNSAFE.addressSize();
			ARRAY_BASE_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);
		}catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private UnsafeMemory() {
		
	}

	@Override
	public int getAddressSize() {
		return ADDRESS_SIZE;
	}

	@Override
	public long allocate(long size) {
		return UNSAFE.allocateMemory(size);
	}

	@Override
	public void free(long pointer) {
		UNSAFE.freeMemory(pointer);
	}

	@Override
	public long getAddress(long pointer) {
		return UNSAFE.getAddress(pointer);
	}

	@Override
	public void putAddress(long pointer, long address) {
		UNSAFE.putAddress(pointer, address);
	}

	@Override
	public void putByte(long pointer, byte b) {
		UNSAFE.putByte(pointer, b);
	}

	@Override
	public byte getByte(long pointer) {
		return UNSAFE.getByte(pointer);
	}

	@Override
	public void putBoolean(long pointer, boolean b) {
		// Uses the object-plus-offset form with a null base, which makes the pointer an absolute
		// address, since Unsafe has no address-only boolean accessor.
		UNSAFE.putBoolean(null, pointer, b);
	}

	@Override
	public boolean getBoolean(long pointer) {
		return UNSAFE.getBoolean(null, pointer);
	}

	@Override
	public void putChar(long pointer, char c) {
		UNSAFE.putChar(pointer, c);		
	}

	@Override
	public char getChar(long pointer) {
		return UNSAFE.getChar(pointer);
	}

	@Override
	public short getShort(long pointer) {
		return UNSAFE.getShort(pointer);
	}

	@Override
	public void putShort(long pointer, short s) {
		UNSAFE.putShort(pointer, s);
	}

	@Override
	public int getInt(long pointer) {
		return UNSAFE.getInt(pointer);
	}

	@Override
	public void putInt(long pointer, int i) {
		UNSAFE.putInt(pointer, i);
	}

	@Override
	public long getLong(long pointer) {
		return UNSAFE.getLong(pointer);
	}

	@Override
	public void putLong(long pointer, long l) {
		UNSAFE.putLong(pointer, l);
	}

	@Override
	public float getFloat(long pointer) {
		return UNSAFE.getFloat(pointer);
	}

	@Override
	public void putFloat(long pointer, float f) {
		UNSAFE.putFloat(pointer, f);
	}

	@Override
	public double getDouble(long pointer) {
		return UNSAFE.getDouble(pointer);
	}

	@Override
	public void putDouble(long pointer, double d) {
		UNSAFE.putDouble(pointer, d);
	}

	@Override
	public void getBytes(long pointer, byte[] bytes, long offset, long length) {
		// Copies length bytes starting at pointer into the array from index offset; offset +
		// length must stay within the array.
		UNSAFE.copyMemory(null, pointer, bytes, ARRAY_BASE_OFFSET + offset, length);
	}

	@Override
	public void putBytes(long pointer, byte[] bytes, long offset, long length) {
		UNSAFE.copyMemory(bytes, ARRAY_BASE_OFFSET + offset, null, pointer, length);
	}

	@Override
	public void copy(long srcPointer, long desPointer, long size) {
		UNSAFE.copyMemory(srcPointer, desPointer, size);
	}

}

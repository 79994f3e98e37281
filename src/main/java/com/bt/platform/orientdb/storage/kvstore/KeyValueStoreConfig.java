package com.bt.platform.orientdb.storage.kvstore;

/**
 * Contains KeyValueStore configuration parameters. Includes common config properties applicable to a KeyValueStore and sub-classes to provide specific configurtion for each type
 * of KeyValueStore implementation
 *
 */
public class KeyValueStoreConfig<K,V>
{
	private String name;
	private boolean allowDuplicates;

	//keyType and valType may not always be available. some Serializers may need it for converting between types
	private Class<K> keyType;
	private Class<V> valType;
	private Serializer<K> keySerializer;
	private Serializer<V> valSerializer;
	private KeyComparator<K> keyComparator;
	private KeyComparator<V> valComparator;

	private DynamicValueSerializer<K> dynaValSerializer;

	public KeyValueStoreConfig()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isAllowDuplicates()
	{
		return allowDuplicates;
	}

	public void setAllowDuplicates(boolean allowDuplicates)
	{
		this.allowDuplicates = allowDuplicates;
	}

	public Class<K> getKeyType() {
		return keyType;
	}

	public KeyValueStoreConfig<K, V> setKeyType(Class<K> keyType) {
		this.keyType = keyType;
		return this;
	}

	public Class<V> getValueType() {
		return valType;
	}

	public KeyValueStoreConfig<K, V> setValueType(Class<V> valType) {
		this.valType = valType;
		return this;
	}

	/**
	 * Requires a key serializer to be set; validate() enforces this.
	 */
	public boolean isFixedKeySize()
	{
		return keySerializer.isFixedSize();
	}

	public boolean isFixedValueSize()
	{
		return valSerializer.isFixedSize();
	}

	public Serializer<K> getKeySerializer()
	{
		return keySerializer;
	}

	public KeyValueStoreConfig<K, V> setKeySerializer(Serializer<K> keySerializer)
	{
		this.keySerializer = keySerializer;
		return this;
	}

	public KeyComparator<K> getKeyComparator()
	{
		return keyComparator;
	}

	public KeyValueStoreConfig<K, V> setKeyComparator(KeyComparator<K> keyComparator)
	{
		this.keyComparator = keyComparator;
		return this;
	}

	public Serializer<V> getValSerializer()
	{
		return valSerializer;
	}

	public KeyValueStoreConfig<K, V> setValSerializer(Serializer<V> valSerializer)
	{
		this.valSerializer = valSerializer;
		return this;
	}

	/**
	 * Dynamic serializer is based on the actual value of the object. The type of the object can change at each write operation
	 */
	public DynamicValueSerializer<K> getDynamicValSerializer()
	{
		// Builds a SingleValue wrapper from valType and valSerializer on first call and caches it.
		// If a dynamic serializer was set explicitly it is returned unchanged. Returns null while
		// either valType or valSerializer is missing.
		if (dynaValSerializer == null && valType != null && valSerializer != null) {
			dynaValSerializer = new DynamicValueSerializer.SingleValue<>(valType, valSerializer);
		}

		return dynaValSerializer;
	}

	/**
	 * Can specify DynamicValueSerialzer instance directory. ObjectValueSerializer can be used as specifying Serializer for each object is not practical
	 */
	public void setDynamicValSerializer(DynamicValueSerializer<K> dynaValSerializer)
	{
		this.dynaValSerializer = dynaValSerializer;
	}

	public KeyComparator<V> getValComparator()
	{
		return valComparator;
	}

	public KeyValueStoreConfig<K, V> setValComparator(KeyComparator<V> valComparator)
	{
		this.valComparator = valComparator;
		return this;
	}

	public int getNativeKeyComparatorFuncIndex()
	{
		// The key comparator is required, so this has no null guard; validate() rejects a null key
		// comparator.
		return (keyComparator).getNativeComparatorId();
	}

	public int getNativeValComparatorFuncIndex()
	{
		// -1 stands for "no value comparator", which is allowed for stores without duplicates.
		return (valComparator != null ? valComparator.getNativeComparatorId() : -1);
	}

	public boolean isIntegerKey() {
		// True for int and long keys, primitive or boxed. False when keyType was never set.
		return keyType != null ? (keyType.equals(Integer.class) || keyType.equals(Integer.TYPE) || keyType.equals(Long.TYPE) || keyType.equals(Long.class)) : false;
	}

	public void validate()
	{
		//TODO: Need to validate config
		//1. Checks for null values.
		//2. get rid of keySerializer and valSerializer and replace it with single ObjectSerializer
		//3. NaturalComparator in place of keyComparator and valComparator

		if (	dynaValSerializer == null && valType != null && valSerializer != null ) {
			dynaValSerializer = new DynamicValueSerializer.SingleValue<>(valType, valSerializer);
		}

		// A value serializer counts as given only through the dynamic serializer. A plain
		// valSerializer without valType is not enough, because the SingleValue wrapper above needs
		// both.
		if (keySerializer == null || dynaValSerializer == null) {
			throw new IllegalArgumentException("KeySerializer/ValSerializer is not specified");
		}
		if (keyComparator == null) {
			throw new IllegalArgumentException("KeyComparator is not specified");
		}
		// Only duplicate-key stores need a value comparator; unique-key stores may leave it null.
		if (allowDuplicates && valComparator == null) {
			throw new IllegalArgumentException("ValComparator is not specified");
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// An unnamed config is shown as "default".
		String name = (this.name != null ? this.name : "default");
		sb.append("KeyValueStore:").append(name).append(" duplicates=").append(allowDuplicates);
		sb.append(" KeySer:").append(keySerializer.getClass().getSimpleName());
		// Shows the plain value serializer when one is set, otherwise the dynamic one.
		sb.append(" ValSer:").append((valSerializer != null ? valSerializer : dynaValSerializer).getClass().getSimpleName());
		sb.append(" KeyComp:").append(keyComparator.getClass().getSimpleName());
		if (allowDuplicates) {
			sb.append(" ValComp:").append(valComparator.getClass().getSimpleName());
		}
		return(sb.toString());
	}
}

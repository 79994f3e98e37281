package com.bt.platform.domain.model.graph.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A relation to another vertex class. The relation name (the Gremlin label) is shared by both
 * sides of a relation; the document field (the schema name) is out_&lt;label&gt; on the owning
 * side and in_&lt;label&gt; on the inverse side.
 */
public class RelationDefinition extends PropertyDefinition {
	public enum Direction {
		OUT("out"), IN("in");

		private final String value;

		Direction(String value) {
			this.value = value;
		}

		/**
		 * @return out_ or in_, the prefix of the relation fields of this direction
		 */
		public String getPrefixedValue() {
			return value + "_";
		}

		@Override
		public String toString() {
			return value;
		}
	}

	public enum CollectionType {
		SET, LIST, MAP, BAG
	}

	private String referencedSchemaClassName;
	private ClassDefinition referencedClassDef;
	private RelationDefinition inverseRelation;
	private boolean bidirectional;
	private boolean inverse;
	private boolean embedded;
	private boolean cascadeDelete;

	/**
	 * @return the document field: out_ or in_ followed by the relation name
	 */
	@Override
	public String getName() {
		// The stored name is the bare relation name and this adds the prefix, so setName must not
		// be given out_ or in_; Person_Person on the owning side reads out_Person_Person.
		return getDirection().getPrefixedValue() + super.getName();
	}

	/**
	 * @return the relation name, used as the Gremlin label
	 */
	public String getRelationName() {
		return super.getName();
	}

	public Direction getDirection() {
		// The inverse flag alone decides the direction and so the prefix of both getName and
		// getInverseName.
		return inverse ? Direction.IN : Direction.OUT;
	}

	/**
	 * @return the document field of this relation on the other side
	 */
	public String getInverseName() {
		// Flips the prefix of getName; owning side out_WorksAt gives in_WorksAt.
		return (inverse ? Direction.OUT : Direction.IN).getPrefixedValue() + super.getName();
	}

	public RelationDefinition getInverseRelation() {
		return inverseRelation;
	}

	void setInverseRelation(RelationDefinition inverseRelation) {
		this.inverseRelation = inverseRelation;
	}

	public String getReferencedSchemaClassName() {
		return referencedSchemaClassName;
	}

	public void setReferencedSchemaClassName(String referencedSchemaClassName) {
		this.referencedSchemaClassName = referencedSchemaClassName;
	}

	/**
	 * @return the referenced class, null for a relation to any vertex (V)
	 */
	public ClassDefinition getReferencedClassDefinition() {
		return referencedClassDef;
	}

	void setReferencedClassDefinition(ClassDefinition referencedClassDef) {
		this.referencedClassDef = referencedClassDef;
	}

	public boolean isBidirectional() {
		return bidirectional;
	}

	public void setBidirectional(boolean bidirectional) {
		this.bidirectional = bidirectional;
	}

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public boolean isCascadeDelete() {
		return cascadeDelete;
	}

	public void setCascadeDelete(boolean cascadeDelete) {
		this.cascadeDelete = cascadeDelete;
	}

	public boolean isCollectionType() {
		return getCollectionType() != null;
	}

	/**
	 * @return the collection type of the getter's type, null for a single-valued relation
	 */
	public CollectionType getCollectionType() {
		// Set and List are tested before Collection so that only other collections become BAG; Map
		// is not a Collection and needs its own test.
		Class<?> type = getType();
		if (type == null) {
			return null;
		} else if (Set.class.isAssignableFrom(type)) {
			return CollectionType.SET;
		} else if (List.class.isAssignableFrom(type)) {
			return CollectionType.LIST;
		} else if (Map.class.isAssignableFrom(type)) {
			return CollectionType.MAP;
		} else if (Collection.class.isAssignableFrom(type)) {
			return CollectionType.BAG;
		}
		return null;
	}
}

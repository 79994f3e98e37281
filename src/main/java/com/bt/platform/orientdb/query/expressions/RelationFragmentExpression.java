/*
 * Represents one step of a query path: it follows a named relation, or reads a plain property,
 * from the records reached so far. A filter condition and a chain of function fragments may be
 * attached to the step. resolveRelation binds the name against the parent class and fills the
 * relation definition, the property flag and the source class. evaluate relies on that state to
 * choose a data source, so it should run after resolution. evaluate then applies the condition, or
 * builds a cursor source directly, and passes the result through each function in the order they
 * were added.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.PropertyDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.CursorDataSource;
import com.bt.platform.orientdb.query.DocumentCursorDataSource;
import com.bt.platform.orientdb.query.MultiRelationCursorDataSource;
import com.bt.platform.orientdb.query.filters.FilterCondition;
import com.bt.platform.orientdb.query.filters.IndexPathFilterCondition;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Filter condition may be attached to be path fragment.
 */
public final class RelationFragmentExpression extends PathFragmentExpression {
    
    /**
     * Optional label; toString prints it before the relation name, as in "p:friends".
     */
    private String varName;
	private String relationName;
	private PropertyDefinition relationDef;
	private boolean isProperty;
	private FilterCondition condition;
	private boolean isRecursive;
	/**
	 * Created on the first addFunction call and left null until then, so null means no functions.
	 */
	private List<FunctionFragmentExpression> functions;
	/** The class that out_, in_ and both_ are resolved from. */
	private ClassDefinition sourceClassDef;
	
	public RelationFragmentExpression() {
	}

	public RelationFragmentExpression(String relationName, FilterCondition condition) {
		this.relationName = relationName;
		setFilterCondition(condition);
	}
	
	public RelationFragmentExpression(RelationDefinition relationDef, FilterCondition condition) {
		this.relationDef = relationDef;
		this.relationName = relationDef.getJavaName();
		
		if (!(relationDef instanceof RelationDefinition)) {
			this.isProperty = true;
		}
		setFilterCondition(condition);
	}
	
	public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public String getRelationSchemaName() {
		return relationDef != null ? relationDef.getName() : relationName;
	}

	public String getRelationName() {
		return relationName;
	}
	
	public void setRelationName(String relationName) {
        this.relationName = relationName;
    }
	
	public FilterCondition getFilterCondition() {
		return condition;
	}
	/**
	 * A null condition is ignored, so any condition already set stays in place. A non-null
	 * condition is pointed back at this fragment.
	 */
	public void setFilterCondition(FilterCondition condition) {
		if (condition != null) {
			this.condition = condition;
			this.condition.setPathFragment(this);
		}
	}
	
	public void setRecursive(boolean isRecursive) {
		this.isRecursive = isRecursive;
	}
	public boolean isRecursive() {
		return this.isRecursive;
	}
    public boolean isProperty() {
		return isProperty;
	}
	
	/**
	 * A resolved relation decides the answer. Otherwise only a recursive step counts as a
	 * collection.
	 */
	public boolean isCollectionType() {
		if (relationDef != null && (relationDef instanceof RelationDefinition)) {
			return ((RelationDefinition)relationDef).isCollectionType();
		}
		
		if (isRecursive) {
			return true;
		}
		
		return false;
	}
	
	public boolean isRelation() {
        if (relationDef != null && (relationDef instanceof RelationDefinition)) {
            return true;
        }
        
        return false;
    }
    

	
	public void addFunction(FunctionFragmentExpression function) {
		if (functions == null) {
			functions = new ArrayList<FunctionFragmentExpression>();
		}
		functions.add(function);
	}
	
	/**
	 * A definition that is already known short-circuits the method. It returns that definition's
	 * class and skips resolving the condition and the functions, and it leaves sourceClassDef
	 * unset. With a null parent, classDef is still null, so the method always throws.
	 */
	public ClassDefinition resolveRelation(ClassDefinition parentClassDef) {
		if (relationDef != null) {
			return relationDef.getClassDefinition();
		}
		
		ClassDefinition classDef = null;
		sourceClassDef = parentClassDef;
		
		if (parentClassDef == null) {
			if (classDef == null) {
                throw new RuntimeException("Unable to resolve schema class name:"+relationName);
            }
		}else  if (relationName.equals("out_")) {
			classDef = SchemaDefinition.VERTEX_DEF;
		} else if (relationName.equals("in_")) {
			classDef = SchemaDefinition.VERTEX_DEF;
		} else if (relationName.equals("both_")) {
			classDef = SchemaDefinition.VERTEX_DEF;
		} else {
			relationDef = parentClassDef.getPropertyDefinitionByJavaName(relationName);
			
			if (relationDef == null) {
				throw new RuntimeException("Unable to resolve relation:"+relationName+" from class:"+parentClassDef);
			}
			
			if (relationDef instanceof RelationDefinition) {
				classDef = ((RelationDefinition)relationDef).getReferencedClassDefinition();
			} else {
				// A plain property has no target class, so classDef stays null and the condition
				// and the functions below are resolved against null.
				isProperty = true;
			}
		}

		if (condition != null) {
			condition.resolveRelation(classDef);	
		}
		
		if (functions != null) {
			for (int i=0; i < functions.size(); i++) {
				functions.get(i).resolveRelation(classDef);	
			}
		}
		return classDef;
	}
	
	public PropertyDefinition getRelationDefinition() {
		return relationDef;
	}
	
	public RelationDefinition getInverseRelationDefinition() {
		if (relationDef != null && (relationDef instanceof RelationDefinition)) {
			return ((RelationDefinition)relationDef).getInverseRelation();
		}
		
		return null;
	}
	
    /**
     * The new fragment shares this fragment's condition object. Because setFilterCondition
     * re-points that condition to the new fragment, calling this method moves the condition's
     * back-reference away from this one.
     */
    public PathFragmentExpression getInversePathFragment() {
        RelationDefinition inverseRelationDef = getInverseRelationDefinition();
        if (inverseRelationDef != null) {
            return new RelationFragmentExpression(inverseRelationDef, condition);
        }
        
        return null;
    }
    

	/**
	 * When there is no condition, the source is chosen in this order: a property gives a deferred
	 * PropertyValue; a null target gives a source built from the schema name alone; a resolved
	 * relation gives a document source from the target; any other case (out_, in_, both_) gives a
	 * multi-relation source.
	 */
	public Object evaluate(Object target) {
        if (condition == null) {
            String relationSchemaName = relationDef != null ? relationDef.getName() : relationName;
            if (isProperty) {
                return new PropertyValue(target, relationSchemaName);
            } 
            
            // There is no filter condition
            if (target == null) {
                return evaluateFunction(new DocumentCursorDataSource(relationSchemaName));
            }   
            
            if (relationDef != null) {
                return evaluateFunction(new DocumentCursorDataSource(target, relationDef, relationSchemaName, null));
            } 
            
            return evaluateFunction(new MultiRelationCursorDataSource(target, relationSchemaName, sourceClassDef));
        }
        
        // A null result means the index could not be used.
        Cursor result = condition.filter(target);
        
        // The index could not be used, so fall back to the plain expression filter
        if (result == null && condition instanceof IndexPathFilterCondition) {
            result = ((IndexPathFilterCondition)condition).getExpressionFilterCondition().filter(target);
        }
        return evaluateFunction(result.iterator());
    
	}
	
    /**
     * Each function receives the previous function's output, so for functions [f, g] the result is
     * g applied to f applied to dataSource. Each output is cast to CursorDataSource.
     */
    private Iterator<OIdentifiable> evaluateFunction(Iterator<OIdentifiable> dataSource) {
        Iterator<OIdentifiable> result = dataSource;
        if (functions != null) {
            for (int i=0; i < functions.size(); i++) {
                result = (CursorDataSource) functions.get(i).evaluate(result);
            }
        }

        return result;
    }
    
	/**
	 * For varName "p", relation "friends", a condition and the recursive flag, this produces
	 * "p:friends[<condition>]*". Each function is appended after a dot, before the star.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (varName != null) {
            sb.append(varName).append(":");
        }
		
		sb.append(relationName);
		
		if (condition != null) {
			sb.append("[").append(condition).append("]");
		}
		
		if (functions != null) {
			for (int i=0; i < functions.size(); i++) {
				sb.append(".");
				sb.append(functions.get(i));				
			}
		}
		
		if (isRecursive) {
			sb.append("*");
		}
		
		return sb.toString();
	}
	
}

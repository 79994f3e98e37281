package com.bt.platform.orientdb.query.operators;

import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.expressions.PropertyValue;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches stored text against a pattern in which % stands for any run of characters and ? for any
 * single character. evaluate reads the named field from each record behind a property reference,
 * converts it and the pattern to strings, and passes them to like; the first match makes the whole
 * expression true. Patterns without ? are checked with plain string tests, while patterns
 * containing ? are turned into a regular expression. isIndexSupported returns false and
 * evaluateIndex returns null, so this operator gives no index scan.
 */
public final class LikeOperator extends RelationalOperator {

    private static final String WILDCARD_ANYCHAR = "?";
    private static final String WILDCARD = "%";


    @Override
    protected boolean evaluate(Object lhsValue, Object rhsValue) {

        if(lhsValue==null || rhsValue==null)
        {
            return false;
        }

        if(lhsValue instanceof PropertyValue)
        {
            Object target = ((PropertyValue) lhsValue).getTarget();

            String propertyName = ((PropertyValue) lhsValue).getPropertyName();
            Iterable<OIdentifiable> c = Cursor.toCursor(target);
            for(OIdentifiable id:c)
            {
                 ODocument doc = id.getRecord();
                 Object val = doc.field(propertyName);
                 if(val!=null)
                 {
                      // Non-string field values and patterns are compared through their toString
                      // forms.
                      if(this.like(val.toString(),rhsValue.toString()))
                      {
                          return true;
                      }
                 }
             }
        }

        return false;
    }

    @Override
    public boolean isIndexSupported()
    {
        return false;
    }

    @Override
    public OIndexCursor evaluateIndex(OIndex index, List<Object> keys) {
        return null;
    }

    @Override
    public String toString() {
        return "like";
    }
    
    private boolean like(String currentValue, String iValue) {

        // An empty value or an empty pattern never matches, not even another empty string.
        if( (currentValue==null || currentValue.length()==0) ||
            (iValue==null || iValue.length()==0))
        {
            return false;
        }

        int anyPos = iValue.indexOf(WILDCARD);
        int charAnyPos = iValue.indexOf(WILDCARD_ANYCHAR);

        // With no wildcard at all, the pattern must equal the value exactly.
        if(anyPos==-1 && charAnyPos==-1)
        {
            return currentValue.equals(iValue);
        }

        String value = currentValue.toString();
        if (value == null || value.length()==0)
        {
            return false;
        }

        if (charAnyPos > -1) {
            // a single-character wildcard: the whole pattern is matched as a regular expression
            StringBuilder regex = new StringBuilder("(?s)");
            // Each character is handled on its own: for the pattern a?c%, the regex becomes (?s)
            // then quoted a, then a dot, then quoted c, then .*, which matches abcde.
            for (int i = 0; i < iValue.length(); i++) {
                String part = iValue.substring(i, i + 1);
                regex.append(part.equals(WILDCARD) ? ".*" : part.equals(WILDCARD_ANYCHAR) ? "." : Pattern.quote(part));
            }
            return value.matches(regex.toString());
        }

        // From here on the pattern holds % but no ?, so plain string tests are enough.
        if (iValue.startsWith(WILDCARD) && iValue.endsWith(WILDCARD)) {
            // Both outer % are removed: %ab% becomes ab, and any value containing ab matches.
            iValue = iValue.substring(WILDCARD.length(), iValue.length() - WILDCARD.length());
            return currentValue.indexOf(iValue) > -1;
        }
        else if (iValue.startsWith(WILDCARD)) {
            // A leading % leaves a suffix test: %yz matches any value ending in yz.
            iValue = iValue.substring(WILDCARD.length());
            return value.endsWith(iValue);
        }
        else if (iValue.endsWith(WILDCARD)) {
            // A trailing % leaves a prefix test: ab% matches any value starting with ab.
            iValue = iValue.substring(0, iValue.length() - WILDCARD.length());
            return value.startsWith(iValue);
        }
        else
        {
            int pos = iValue.indexOf(WILDCARD);
            if(pos>-1)
            {
                    // The pattern is split at its first %: ab%yz needs a value starting with ab
                    // and ending with yz, and the part after it is compared literally.
                    return value.startsWith(iValue.substring(0, pos)) && value.endsWith(iValue.substring(pos + 1));
            }
            else
            {
                return false;
            }
        }
    }
}

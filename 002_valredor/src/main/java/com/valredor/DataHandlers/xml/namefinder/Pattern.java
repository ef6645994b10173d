/*
 * Parses a pattern string such as elem.value() or elem.name(), optionally with an ::Attr[...]
 * part, into public fields that XMLNameHandler reads while scanning XML. Each parsed pattern is
 * cached in a static map keyed by its text. A later construction with the same text copies the
 * parsed fields instead of parsing again. The per-use match field is never copied.
 */
package com.valredor.DataHandlers.xml.namefinder;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.connectors.utils.ConnectorUtil;

import java.util.Hashtable;

public class Pattern {
    public String pattern_ = null;
    public int needValue = -1;
    public int needName = -1;
    public String attrName = null;
    public int attrPos = -1;
    public String elemName = null;
    public String match = null;
    
    /**
     * Shared by every Pattern; keys are pattern strings and values are the first successfully
     * parsed instance.
     */
    static Hashtable patternMap = new Hashtable();
    
    public void copy(Pattern p){
        needValue = p.needValue;
        needName = p.needName;
        attrName = p.attrName;
        attrPos = p.attrPos;
        elemName = p.elemName;
    }

    public Pattern (String p) throws MalformedDataException {
        pattern_ = p;
        Pattern pa = null;
        // On a cache hit the parsed fields are copied and all validation is skipped.
        if ((pa = (Pattern)patternMap.get(p)) != null){
            copy(pa);
            return;
        }
        
        Object[] ra = null;
        String elemAndAttrDef = null;
        String elemName = null;
        try {
            ra = ConnectorUtil.scanf("%s.%s()", p);
        } catch (Exception x) {
            throw new MalformedDataException (x.toString());
        }
        // Anything that does not split into exactly two parts is rejected.
        if (ra == null || ra.length != 2) throw new MalformedDataException ("Pattern '" + p + "' does not follow '%s.(name|value)()' pattern!");
        if (ra[1] != null) {
            // Exactly one of needValue or needName becomes 1; the other stays -1, which the
            // handler treats as unset.
            if (ra[1].toString().equals("value")) needValue = 1;
            else if (ra[1].toString().equals("name")) needName = 1;
            else throw new MalformedDataException ("Pattern '" + p + "' does not follow '%s.(name|value)()' pattern!");
            if (ra[0] == null) throw new MalformedDataException ("Pattern '" + p + "' does not follow '%s.(name|value)()' pattern!");
            elemName = ra[0].toString();
            ra = null;

            try {
                // When the element part yields two non-null pieces, such as item and id for
                // item::Attr[id], the first piece is the element and the second is the attribute
                // definition. Otherwise the whole part is the element name.
                ra = ConnectorUtil.scanf("%s::Attr[%s]", elemName);
            } catch (Exception x) {
                throw new MalformedDataException (x.toString());
            }
            if (ra != null && ra.length == 2 && ra[0] != null && ra[1] != null){
                this.elemName = ra[0].toString();
                elemAndAttrDef = ra[1].toString();
            } else this.elemName = elemName;
            if (elemAndAttrDef != null){
                // A numeric attribute definition is a position, anything else a name.
                try {
                    // For example, "2" gives attrPos 2 and "id" gives attrName id. "-1" gives
                    // attrPos -1, the same as no attribute.
                    attrPos = new Integer (elemAndAttrDef).intValue();
                } catch (NumberFormatException x){
                    attrName = elemAndAttrDef;
                }
            }
            // Only reached after every check passes, so failed patterns are never cached.
            addToMap(p);
        } else throw new MalformedDataException ("Pattern '" + p + "' does not follow '%s.(name|value)()' pattern!");
    }
    private synchronized void addToMap (String p) {
        patternMap.put (p, this);
    }
}

/*
 * Reads named custom array elements out of compiled XML resources and turns each "item" child into
 * a map from attribute name to value, optionally repackaged as tuples or triples keyed by the
 * attributes "a", "b" and "c". Every public parse method picks an element name and a value
 * resolver and hands both to parseResourceMapArray, which walks the XML and asks the resolver for
 * each attribute. The string resolver returns raw text, the resource-id resolver returns
 * references, and the best-match resolver turns attributes into typed values, guided by optional
 * per-attribute ParseConstraints. The rest are standalone helpers for looking up resources by
 * name, reading raw or asset files into memory, and resolving theme attributes.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATriple;
import nz.co.meldavia.android.tuple.JSATuple;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers only; the class is final and holds no shared mutable state, because each parse
 * call builds its own resolver.
 */
@SuppressWarnings("WeakerAccess")
public final class JSAResourceUtil {

    /**
     * Element names that parseResourceMapArray matches against start tags; each public parse
     * method passes exactly one of these as the array type.
     */
    private final static String TUPLE_ARRAY = "tuple-array";
    private final static String STRING_TUPLE_ARRAY = "string-tuple-array";
    private final static String RESOURCE_TUPLE_ARRAY = "resource-tuple-array";

    private final static String TRIPLE_ARRAY = "triple-array";
    private final static String STRING_TRIPLE_ARRAY = "string-triple-array";
    private final static String RESOURCE_TRIPLE_ARRAY = "resource-triple-array";

    private final static String MAP_ARRAY = "map-array";
    private final static String STRING_MAP_ARRAY = "string-map-array";
    private final static String RESOURCE_MAP_ARRAY = "resource-map-array";
    /**
     * Child element whose attributes become one map in the result; items outside the matched array
     * are skipped.
     */
    private final static String ITEM = "item";
    /**
     * Attribute on the array element that must equal the caller's arrayName for that array to be
     * read.
     */
    private final static String NAME = "name";
    /**
     * Attribute names read into tuple or triple positions; an item lacking one gets null in that
     * position, and any other attributes are dropped.
     */
    private final static String FIRST_KEY = "a";
    private final static String SECOND_KEY = "b";
    private final static String THIRD_KEY = "c";

    /**
     * Resource type names passed to Resources.getIdentifier when looking a resource up by name.
     */
    public final static String RESOURCE_IDENTIFIER_TYPE_STRING = "string";
    public final static String RESOURCE_IDENTIFIER_TYPE_DRAWABLE = "drawable";
    public final static String RESOURCE_IDENTIFIER_TYPE_ID = "id";

    /**
     * Returns the attribute text exactly as stored, without following resource references.
     */
    private static class StringAttributeResourceValueResolver implements ResourceAttributeValueResolver<String> {
        @Override
        public String resolveValue(String attributeName, XmlResourceParser parser, int attributeIndex) {
            return parser.getAttributeValue(attributeIndex);
        }
    }

    /**
     * Returns the referenced resource id, or 0 when the attribute is a literal rather than a
     * reference.
     */
    private static class ResourceIdAttributeResourceValueResolver implements ResourceAttributeValueResolver<Integer> {
        @Override
        public Integer resolveValue(String attributeName, XmlResourceParser parser, int attributeIndex) {
            return parser.getAttributeResourceValue(attributeIndex, 0);
        }
    }

    /**
     * Reads the attribute as an int, giving -1 when it cannot be read as one.
     */
    private static class IntegerAttributeResourceValueResolver implements ResourceAttributeValueResolver<Integer> {
        @Override
        public Integer resolveValue(String attributeName, XmlResourceParser parser, int attributeIndex) {
            return parser.getAttributeIntValue(attributeIndex, -1);
        }
    }

    /**
     * Reads the attribute as a float, giving 0 when it cannot be read as one.
     */
    private static class FloatAttributeResourceValueResolver implements ResourceAttributeValueResolver<Float> {
        @Override
        public Float resolveValue(String attributeName, XmlResourceParser parser, int attributeIndex) {
            return parser.getAttributeFloatValue(attributeIndex, 0);
        }
    }

    /**
     * Reads the attribute as a boolean, giving false when it cannot be read as one.
     */
    private static class BooleanAttributeResourceValueResolver implements ResourceAttributeValueResolver<Boolean> {
        @Override
        public Boolean resolveValue(String attributeName, XmlResourceParser parser, int attributeIndex) {
            return parser.getAttributeBooleanValue(attributeIndex, false);
        }
    }

    /**
     * Kinds of value an attribute can be forced to through ParseConstraints; the map there holds
     * at most one kind per attribute name.
     */
    private enum ParseConstraintResolveType {
        RESOURCE_ID,
        STRING,
        INTEGER,
        FLOAT,
        BOOLEAN
    }

    /**
     * Produces a typed value for each attribute: references are resolved through Resources into
     * colours, booleans, ints, floats, strings, drawables or dimensions, and literals are parsed
     * as int, float or boolean before falling back to text. A constraint on an attribute replaces
     * this guessing with one target type and a fixed fallback value.
     */
    private static class BestMatchAttributeResourceValueResolver implements ResourceAttributeValueResolver<Object> {

        private final Resources mResources;
        private final ParseConstraints mConstraints;
        /**
         * Filled in again by every resolveResource call, so one resolver instance must not be used
         * from several threads at once.
         */
        private final TypedValue mReusableTypedValue;

        private BestMatchAttributeResourceValueResolver(Resources resources, ParseConstraints constraints) {
            mResources = resources;
            mConstraints = constraints;
            mReusableTypedValue = new TypedValue();
        }

        @Override
        public Object resolveValue(String attributeName, XmlResourceParser parser, int attributeIndex) {

            // The force flags are only set for attributes with an entry in the constraint map, and
            // since that map stores one kind per name, at most one flag is true.
            boolean constrained = (mConstraints != null) && mConstraints.isConstrainedToExplicit(attributeName);
            boolean forceStringValues = constrained && mConstraints.isConstrainedToString(attributeName);
            boolean forceResourceIdValues = constrained && mConstraints.isConstrainedToResourceId(attributeName);
            boolean forceIntegerValues = constrained && mConstraints.isConstrainedToInteger(attributeName);
            boolean forceFloatValues = constrained && mConstraints.isConstrainedToFloat(attributeName);
            boolean forceBooleanValues = constrained && mConstraints.isConstrainedToBoolean(attributeName);

            // A value of 0 here marks a literal attribute; any other value is a resource
            // reference.
            int resourceId = parser.getAttributeResourceValue(attributeIndex, 0);
            Object value = resourceId;

            // Resource-id constraint returns before any resolving, so a literal attribute
            // constrained this way yields 0.
            if (forceResourceIdValues) {
                return value;
            }

            String rawValue = parser.getAttributeValue(attributeIndex);
            value = rawValue;

            // For a reference such as a string resource, resolveResource returns its text; a
            // mismatch with the forced type is then replaced by a fixed fallback.
            if (resourceId != 0) {
                try {
                    value = resolveResource(attributeName, resourceId);
                    // Forced string falls back to the attribute's raw text, while forced integer,
                    // float and boolean fall back to 0, 0.0f and false; a null from
                    // resolveResource also takes these fallbacks.
                    if (forceStringValues && !(value instanceof String)) {
                        value = rawValue;
                    } else if (forceIntegerValues && !(value instanceof Integer)) {
                        value = 0;
                    } else if (forceFloatValues && !(value instanceof Float)) {
                        value = 0.0f;
                    } else if (forceBooleanValues && !(value instanceof Boolean)) {
                        value = false;
                    }
                } catch (Resources.NotFoundException exception) {
                    JSALogUtil.e("error parsing resource as drawable: " + resourceId + " for attribute: " + attributeName);
                    value = resourceId;
                }
            } else if (!forceStringValues){
                // Forced integer gives 0 for text that isn't a whole number, so "1.5" becomes 0.
                if (forceIntegerValues) {
                    try {
                        value = Integer.parseInt(rawValue);
                    } catch (NumberFormatException ignore) {
                        value = 0;
                    }
                } else if (forceFloatValues) {
                    try {
                        value = Float.parseFloat(rawValue);
                    } catch (NumberFormatException ignore) {
                        value = 0.0f;
                    }
                } else if (forceBooleanValues) {
                    // Forced boolean gives true only for "true" in any letter case; any other
                    // text, including "1", gives false.
                    value = "true".equalsIgnoreCase(rawValue);
                } else {
                    // Unconstrained literals try int, then float, then boolean: "12" gives Integer
                    // 12, "1.5" gives Float 1.5f, "TRUE" gives Boolean true, and "abc" stays the
                    // String "abc".
                    try {
                        value = Integer.parseInt(rawValue);
                    } catch (NumberFormatException ignore) {
                        try {
                            value = Float.parseFloat(rawValue);
                        } catch (NumberFormatException ignore2) {
                            if ("true".equalsIgnoreCase(rawValue)) {
                                value = true;
                            } else if ("false".equalsIgnoreCase(rawValue)) {
                                value = false;
                            }
                        }
                    }
                }
            }

            return value;

        }

        /**
         * Follows reference chains (resolveRefs is true) and converts by the final TypedValue
         * type; any type not listed, such as a fraction, leaves the result null. Throws
         * NotFoundException when the id cannot be looked up.
         */
        private Object resolveResource(String attributeName, int resourceId) throws Resources.NotFoundException {
            Object value = null;
            mResources.getValue(resourceId, mReusableTypedValue, true);
            switch (mReusableTypedValue.type) {
                case TypedValue.TYPE_INT_COLOR_ARGB8:
                case TypedValue.TYPE_INT_COLOR_RGB8:
                case TypedValue.TYPE_INT_COLOR_ARGB4:
                case TypedValue.TYPE_INT_COLOR_RGB4:
                    // Colour types come back as the packed ARGB int from getColor.
                    value = mResources.getColor(resourceId);
                    break;
                case TypedValue.TYPE_INT_BOOLEAN:
                    value = mReusableTypedValue.data != 0 ? true : false;
                    break;
                case TypedValue.TYPE_INT_DEC:
                case TypedValue.TYPE_INT_HEX:
                    value = mReusableTypedValue.data;
                    break;
                case TypedValue.TYPE_FLOAT:
                    value = mReusableTypedValue.getFloat();
                    break;
                // A string value with a density set is taken to be a file-backed resource and
                // loaded as a Drawable; otherwise its text is returned as a CharSequence.
                case TypedValue.TYPE_STRING:
                    if (mReusableTypedValue.density != 0) {
                        value = mResources.getDrawable(resourceId);
                    } else {
                        value = mReusableTypedValue.string;
                    }
                    break;
                case TypedValue.TYPE_DIMENSION:
                    // Dimensions are converted to a float pixel size for the current display
                    // metrics.
                    value = mResources.getDimension(resourceId);
                    break;
                default:
                    break;
            }
            return value;
        }
    }

    /**
     * Called once for each attribute of each item, with that attribute's index in the current tag;
     * the result is stored under the attribute name.
     */
    public interface ResourceAttributeValueResolver<T> {
        T resolveValue(String attributeName, XmlResourceParser parser, int attributeIndex);
    }

    /**
     * Chainable builder of per-attribute type constraints for the best-match parse methods;
     * constraining the same name again replaces its earlier kind.
     */
    public final static class ParseConstraints {

        private final Map<String, ParseConstraintResolveType> mConstraintMap = new HashMap<>();

        public ParseConstraints() {
        }

        public ParseConstraints constrainToResourceId(String attributeName) {
            mConstraintMap.put(attributeName, ParseConstraintResolveType.RESOURCE_ID);
            return this;
        }

        public ParseConstraints constrainToString(String attributeName) {
            mConstraintMap.put(attributeName, ParseConstraintResolveType.STRING);
            return this;
        }

        public ParseConstraints constrainToInteger(String attributeName) {
            mConstraintMap.put(attributeName, ParseConstraintResolveType.INTEGER);
            return this;
        }

        public ParseConstraints constrainToFloat(String attributeName) {
            mConstraintMap.put(attributeName, ParseConstraintResolveType.FLOAT);
            return this;
        }

        public ParseConstraints constrainToBoolean(String attributeName) {
            mConstraintMap.put(attributeName, ParseConstraintResolveType.BOOLEAN);
            return this;
        }

        private boolean isConstrainedToResourceId(String attributeName) {
            return ParseConstraintResolveType.RESOURCE_ID.equals(mConstraintMap.get(attributeName));
        }

        private boolean isConstrainedToString(String attributeName) {
            return ParseConstraintResolveType.STRING.equals(mConstraintMap.get(attributeName));
        }

        private boolean isConstrainedToFloat(String attributeName) {
            return ParseConstraintResolveType.FLOAT.equals(mConstraintMap.get(attributeName));
        }

        private boolean isConstrainedToInteger(String attributeName) {
            return ParseConstraintResolveType.INTEGER.equals(mConstraintMap.get(attributeName));
        }

        private boolean isConstrainedToBoolean(String attributeName) {
            return ParseConstraintResolveType.BOOLEAN.equals(mConstraintMap.get(attributeName));
        }

        /**
         * Any entry counts, whatever its kind; the resolver checks this before testing for a
         * specific kind.
         */
        private boolean isConstrainedToExplicit(String attributeName) {
            return mConstraintMap.containsKey(attributeName);
        }

    }

    /**
     * Reads a "string-tuple-array" with the given name, pairing each item's "a" and "b" attribute
     * texts; returns null when the array is absent or the XML fails to parse.
     */
    public static List<JSATuple<String, String>> parseStringTupleArray(Resources resources, int resourceId, String arrayName) {

        List<JSATuple<String, String>> tuples = null;
        List<Map<String, String>> stringMaps = parseResourceMapArray(resources, resourceId, STRING_TUPLE_ARRAY, arrayName, new StringAttributeResourceValueResolver());

        if (stringMaps != null) {
            tuples = new ArrayList<>();
            JSATuple<String, String> tuple;
            for(Map<String, String> stringMap : stringMaps) {
                tuple = new JSATuple<>(stringMap.get(FIRST_KEY), stringMap.get(SECOND_KEY));
                tuples.add(tuple);
            }
        }

        return tuples;

    }

    /**
     * Like parseStringTupleArray but reads a "string-triple-array" and also takes attribute "c".
     */
    public static List<JSATriple<String, String, String>> parseStringTripleArray(Resources resources, int resourceId, String arrayName) {

        List<JSATriple<String, String, String>> triples = null;
        List<Map<String, String>> stringMaps = parseResourceMapArray(resources, resourceId, STRING_TRIPLE_ARRAY, arrayName, new StringAttributeResourceValueResolver());

        if (stringMaps != null) {
            triples = new ArrayList<>();
            JSATriple<String, String, String> triple;
            for(Map<String, String> stringMap : stringMaps) {
                triple = new JSATriple<>(stringMap.get(FIRST_KEY), stringMap.get(SECOND_KEY), stringMap.get(THIRD_KEY));
                triples.add(triple);
            }
        }

        return triples;

    }

    /**
     * Keeps every attribute of each item as raw text, in document order, since items are stored in
     * a LinkedHashMap.
     */
    public static List<Map<String, String>> parseStringMapArray(Resources resources, int resourceId, String arrayName) {
        return parseResourceMapArray(resources, resourceId, STRING_MAP_ARRAY, arrayName, new StringAttributeResourceValueResolver());
    }

    /**
     * Reads a "resource-tuple-array"; each position is a resource id, or 0 when that attribute is
     * a literal, and null when it is missing.
     */
    public static List<JSATuple<Integer, Integer>> parseResourceIdTupleArray(Resources resources, int resourceId, String arrayName) {

        List<JSATuple<Integer, Integer>> tuples = null;
        List<Map<String, Integer>> resourceIdMaps = parseResourceMapArray(resources, resourceId, RESOURCE_TUPLE_ARRAY, arrayName, new ResourceIdAttributeResourceValueResolver());

        if (resourceIdMaps != null) {
            tuples = new ArrayList<>();
            JSATuple<Integer, Integer> tuple;
            for(Map<String, Integer> resourceIdMap : resourceIdMaps) {
                tuple = new JSATuple<>(resourceIdMap.get(FIRST_KEY), resourceIdMap.get(SECOND_KEY));
                tuples.add(tuple);
            }
        }

        return tuples;

    }

    /**
     * Triple form of parseResourceIdTupleArray, reading a "resource-triple-array".
     */
    public static List<JSATriple<Integer, Integer, Integer>> parseResourceIdTripleArray(Resources resources, int resourceId, String arrayName) {

        List<JSATriple<Integer, Integer, Integer>> triples = null;
        List<Map<String, Integer>> resourceIdMaps = parseResourceMapArray(resources, resourceId, RESOURCE_TRIPLE_ARRAY, arrayName, new ResourceIdAttributeResourceValueResolver());

        if (resourceIdMaps != null) {
            triples = new ArrayList<>();
            JSATriple<Integer, Integer, Integer> triple;
            for(Map<String, Integer> resourceIdMap : resourceIdMaps) {
                triple = new JSATriple<>(resourceIdMap.get(FIRST_KEY), resourceIdMap.get(SECOND_KEY), resourceIdMap.get(THIRD_KEY));
                triples.add(triple);
            }
        }

        return triples;

    }

    /**
     * Every attribute of each item as a resource id, 0 for literals.
     */
    public static List<Map<String, Integer>> parseResourceIdMapArray(Resources resources, int resourceId, String arrayName) {
        return parseResourceMapArray(resources, resourceId, RESOURCE_MAP_ARRAY, arrayName, new ResourceIdAttributeResourceValueResolver());
    }

    /**
     * Same as the constrained overload with no constraints, so every value is resolved by best
     * match.
     */
    public static List<JSATuple<Object, Object>> parseTupleArray(Resources resources, int resourceId, String arrayName) {
        return parseTupleArray(resources, resourceId, arrayName, null);
    }

    /**
     * Reads a "tuple-array"; the constraints object is only read, so one instance can be shared
     * across calls.
     */
    public static List<JSATuple<Object, Object>> parseTupleArray(Resources resources, int resourceId, String arrayName, ParseConstraints constraints) {

        List<JSATuple<Object, Object>> tuples = null;
        List<Map<String, Object>> dataMaps = parseResourceMapArray(resources, resourceId, TUPLE_ARRAY, arrayName, new BestMatchAttributeResourceValueResolver(resources, constraints));

        if (dataMaps != null) {
            tuples = new ArrayList<>();
            JSATuple<Object, Object> tuple;
            for(Map<String, Object> dataMap : dataMaps) {
                tuple = new JSATuple<>(dataMap.get(FIRST_KEY), dataMap.get(SECOND_KEY));
                tuples.add(tuple);
            }
        }

        return tuples;

    }

    public static List<JSATriple<Object, Object, Object>> parseTripleArray(Resources resources, int resourceId, String arrayName) {
        return parseTripleArray(resources, resourceId, arrayName, null);
    }

    /**
     * Triple form of parseTupleArray, reading a "triple-array" with optional constraints.
     */
    public static List<JSATriple<Object, Object, Object>> parseTripleArray(Resources resources, int resourceId, String arrayName, ParseConstraints constraints) {

        List<JSATriple<Object, Object, Object>> triples = null;
        List<Map<String, Object>> dataMaps = parseResourceMapArray(resources, resourceId, TRIPLE_ARRAY, arrayName, new BestMatchAttributeResourceValueResolver(resources, constraints));

        if (dataMaps != null) {
            triples = new ArrayList<>();
            JSATriple<Object, Object, Object> triple;
            for(Map<String, Object> dataMap : dataMaps) {
                triple = new JSATriple<>(dataMap.get(FIRST_KEY), dataMap.get(SECOND_KEY), dataMap.get(THIRD_KEY));
                triples.add(triple);
            }
        }

        return triples;

    }

    public static List<Map<String, Object>> parseMapArray(Resources resources, int resourceId, String arrayName) {
        return parseMapArray(resources, resourceId, arrayName, null);
    }

    /**
     * Every attribute of each "map-array" item resolved by best match, in document order.
     */
    public static List<Map<String, Object>> parseMapArray(Resources resources, int resourceId, String arrayName, ParseConstraints constraints) {
        return parseResourceMapArray(resources, resourceId, MAP_ARRAY, arrayName, new BestMatchAttributeResourceValueResolver(resources, constraints));
    }

    // Finds the array element of the given type and name in the XML resource and returns one
    // attribute map per "item" child, or null if it is not found or the XML cannot be parsed.
    private static <T> List<Map<String, T>> parseResourceMapArray(Resources resources, int resourceId, String arrayType, String arrayName, ResourceAttributeValueResolver<T> valueResolver) {

        List<Map<String, T>> arrayList = null;

        // Null resources or name returns null without opening the XML.
        if (resources != null && arrayName != null) {
            // An unknown resource id makes getXml throw NotFoundException, which this method does
            // not catch.
            XmlResourceParser parser = resources.getXml(resourceId);
            try {
                // Moves off the start-of-document event so the loop begins at the first real
                // event.
                parser.next();
                int eventType = parser.getEventType();
                List<Map<String, T>> localArrayList = null;
                Map<String, T> stringMap;
                String attrName;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Only an element of the requested type whose name matches starts
                            // collecting; localArrayList stays null until then, so items from
                            // other arrays are ignored and only the first matching array is read.
                            if (parser.getName().equals(arrayType)) {
                                String name = parser.getAttributeValue(null, NAME);
                                if (arrayName.equals(name)) {
                                    localArrayList = arrayList = new ArrayList<>();
                                }
                            } else if (parser.getName().equals(ITEM) && localArrayList != null) {
                                stringMap = new LinkedHashMap<>();
                                // Each attribute is handed to the resolver by index so that typed
                                // resolvers can read it through the parser.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    attrName = parser.getAttributeName(i);
                                    stringMap.put(attrName, valueResolver.resolveValue(attrName, parser, i));
                                }
                                localArrayList.add(stringMap);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Closing the matched array ends the parse early and returns the
                            // collected items, which is an empty list if the array had no items;
                            // the missing break only falls into the empty default branch.
                            if (parser.getName().equals(arrayType) && localArrayList != null) {
                                return arrayList;
                            }
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
                // Reached only when the document ends without the matched array closing, which
                // happens when no matching array exists.
                return null;
            } catch (XmlPullParserException | IOException e) {
                JSALogUtil.e("error parsing xml resource: " + arrayName, e);
                arrayList = null;
            } finally {
                // Runs on every path, including the early return inside the loop, so the parser is
                // always closed.
                parser.close();
            }
        }

        return arrayList;

    }

    /**
     * Looks the name up in the calling application's own package.
     */
    public static String getStringResourceByName(Context context, String resourceName) {
        return getStringResourceByName(context, context.getPackageName(), resourceName);
    }

    /**
     * getIdentifier gives 0 for an unknown name, which becomes null instead of an exception from
     * getString.
     */
    public static String getStringResourceByName(Context context, String packageName, String resourceName) {
        int resourceId = context.getResources().getIdentifier(resourceName, RESOURCE_IDENTIFIER_TYPE_STRING, packageName);
        return resourceId != 0 ? context.getString(resourceId) : null;
    }

    public static Drawable getDrawableResource(Context context, String resourceName) {
        return getDrawableResource(context, context.getPackageName(), resourceName);
    }

    /**
     * Returns null when no drawable of that name exists in the package.
     */
    public static Drawable getDrawableResource(Context context, String packageName, String resourceName) {
        int resourceId = getDrawableResourceId(context, packageName, resourceName);
        return resourceId != 0 ? context.getResources().getDrawable(resourceId) : null;
    }

    public static int getDrawableResourceId(Context context, String resourceName) {
        return getDrawableResourceId(context, context.getPackageName(), resourceName);
    }

    /**
     * Returns 0 when the package has no drawable with that name.
     */
    public static int getDrawableResourceId(Context context, String packageName, String resourceName) {
        return context.getResources().getIdentifier(resourceName, RESOURCE_IDENTIFIER_TYPE_DRAWABLE, packageName);
    }

    /**
     * Any failure, including an unknown id or a read error, is swallowed and gives null.
     */
    public static ByteArrayOutputStream getRawResource(Context context, int rawResourceId) {
        ByteArrayOutputStream fileStream = null;
        try {
            fileStream = JSAFileUtil.readFileStream(context.getResources().openRawResource(rawResourceId));
        } catch (Exception ignore) {
        }
        return fileStream;
    }

    /**
     * Opens the asset in random-access mode and reads it fully into memory; a missing path or read
     * error gives null.
     */
    public static ByteArrayOutputStream getAssetResource(Context context, String assetResourcePath) {
        ByteArrayOutputStream fileStream = null;
        try {
            fileStream = JSAFileUtil.readFileStream(context.getAssets().open(assetResourcePath, AssetManager.ACCESS_RANDOM));
        } catch (Exception ignore) {
        }
        return fileStream;
    }

    /**
     * Follows references to the final value; if the theme lacks the attribute, the fresh
     * TypedValue comes back unfilled with type TYPE_NULL.
     */
    public static TypedValue resolveThemeAttribute(Context context, int themeAttribute) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(themeAttribute, value, true);
        return value;
    }

    /**
     * Parses the string resource's text, so "0.75" gives 0.75f; non-numeric text throws
     * NumberFormatException and an unknown id throws NotFoundException.
     */
    public static float getFloatResource(Context context, int resourceId) {
        return Float.parseFloat(context.getString(resourceId));
    }

}

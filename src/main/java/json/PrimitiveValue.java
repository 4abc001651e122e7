/*
 * JSON primitive holding a Boolean, Number or String, with conversions between them and an
 * equality test that compares numbers by value rather than by boxed type. setValue is the single
 * place values are stored: it turns a Character into a one-character String and otherwise requires
 * a Number or a type accepted by isSimpleType. A number held as a string is wrapped in Gson's
 * LazilyParsedNumber when toNumber is called, so it is parsed only when read.
 */
package json;

import java.math.BigInteger;

import com.google.gson.internal.LazilyParsedNumber;

import typeutil.Preconditions;

public final class PrimitiveValue extends JsonValue {
    public static final Class<?>[] primitiveTypes = {
            int.class, long.class, short.class, float.class,
            double.class, byte.class, boolean.class, char.class,
            Integer.class, Long.class, Short.class,
            Float.class, Double.class, Byte.class,
            Boolean.class, Character.class
    };

    public Object value;

    public PrimitiveValue(Boolean bool) {
        setValue(bool);
    }

    public PrimitiveValue(Number number) {
        setValue(number);
    }

    public PrimitiveValue(String string) {
        setValue(string);
    }

    public static boolean isIntegralValue(PrimitiveValue primitiveValue) {
        if ((primitiveValue.value instanceof Number)) {
            Number number = (Number) primitiveValue.value;
            return ((number instanceof BigInteger)
                    || (number instanceof Long)
                    || (number instanceof Integer)
                    || (number instanceof Short)
                    || (number instanceof Byte));
        }
        return false;
    }

    /**
     * Accepts a String or any value whose class is assignable to one of primitiveTypes; a null
     * argument fails on getClass with NullPointerException.
     */
    public static boolean isSimpleType(Object object) {
        if (object instanceof String) {
            return true;
        }
        Class<?> classz = object.getClass();
        for (Class<?> primitiveClass : primitiveTypes) {
            if (primitiveClass.isAssignableFrom(classz)) {
                return true;
            }
        }
        return false;
    }

    public boolean toBoolean() {
        // A non-boolean value goes through its string form, so only text equal to "true", ignoring
        // case, gives true; the number 1 gives false.
        return isBoolean() ? asBooleanObject() : Boolean.parseBoolean(toStringValue());
    }

    public long toLong() {
        // A string that is not a whole number, or a Boolean, makes parseLong throw
        // NumberFormatException.
        return isNumber() ? toNumber().longValue() : Long.parseLong(toStringValue());
    }

    @Override
    public int toInt() {
        return isNumber() ? toNumber().intValue() : Integer.parseInt(toStringValue());
    }

    public double toDouble() {
        return isNumber() ? toNumber().doubleValue() : Double.parseDouble(toStringValue());
    }

    @Override
    public String toStringValue() {
        if (isNumber()) {
            return toNumber().toString();
        } else if (isBoolean()) {
            return asBooleanObject().toString();
        } else {
            return (String) value;
        }
    }

    /**
     * Calling this on a Boolean value throws ClassCastException, since only strings are wrapped.
     */
    public Number toNumber() {
        return value instanceof String
                ? new LazilyParsedNumber((String) value)
                : (Number) value;
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public Boolean asBooleanObject() {
        return (Boolean) value;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public boolean isString() {
        return value instanceof String;
    }

    public void setValue(Object value) {
        if (value instanceof Character) {
            char c = ((Character) value).charValue();
            this.value = String.valueOf(c);
        }
        else {
            Preconditions.checkArgument(value instanceof Number || isSimpleType(value));
            this.value = value;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrimitiveValue that = (PrimitiveValue) o;

        if (value == null) {
            return that.value == null;
        }

        // Special case integral values
        if (isIntegralValue(this) && isIntegralValue(that)) {
            Number number = toNumber();
            return number.longValue() == that.toNumber().longValue();
        }
        // Other numeric pairs compare as doubles, so Integer 1 equals Double 1.0, and two NaN
        // values count as equal.
        if (value instanceof Number && that.value instanceof Number) {
            double a = toNumber().doubleValue();
            double b = that.toNumber().doubleValue();
            return a == b || (Double.isNaN(a) && Double.isNaN(b));
        }
        // Mixed kinds fall through to the stored objects' equals, so the string "5" does not equal
        // the number 5.
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 31;
        }
        // Integral values hash their long form with the same fold as Long.hashCode, matching the
        // longValue comparison in equals.
        if (isIntegralValue(this)) {
            Number number = toNumber();
            long value = number.longValue();
            return (int)(value ^ (value >>> 32));
        }
        if (value instanceof Number) {
            long value = Double.doubleToLongBits(toNumber().doubleValue());
            return (int)(value ^ (value >>> 32));
        }
        return value.hashCode();
    }
}

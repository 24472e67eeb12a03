/*
 * Turns a float's bits into 16-bit half-precision bits in two ways: fromHalf truncates the dropped
 * mantissa bits and toHalf rounds them. Both move the sign into the top bit of the short.
 */
package app.geometry;

public abstract class HalfFloat {
    // Converts a float to half precision bits by truncating the mantissa
    public static final short fromHalf(float value) {
        int bits = Float.floatToRawIntBits(value);
        int sign = (bits >>> 16) & 32768;
        int exponent = (bits >>> 23) & 255;
        int mantissa = bits & 8388607;
        // For 1.0f the exponent is 127, so 127 - 112 = 15, and 15 << 10 gives 15360 with a zero
        // mantissa.
        int halfExponent = exponent - 112;
        int halfMantissa;
        if (halfExponent < 0) {
            halfMantissa = (126 - exponent) < 32 ? (mantissa | 8388608) >> (126 - exponent) : 0;
        } else if (halfExponent >= 31) {
            sign |= 31744;
            halfMantissa = 0;
        } else {
            sign |= (halfExponent & 31) << 10;
            halfMantissa = mantissa >> 13;
        }
        return (short) (halfMantissa | sign);
    }

    // Converts a float to half precision bits with rounding
    public static final short toHalf(float value) {
        int bits = Float.floatToRawIntBits(value);
        int sign = (bits >>> 16) & 32768;
        int magnitude = Integer.MAX_VALUE & bits;
        // Adding 4096 is half of one unit in the 13 dropped mantissa bits, so the later shifts
        // round instead of truncating.
        int rounded = magnitude + 4096;
        // Values that pass this threshold only through rounding get sign|31743. Larger finite
        // values get sign|31744. Infinities and NaNs keep their top 10 mantissa bits.
        if (rounded >= 1199570944) {
            if (magnitude < 1199570944) {
                return (short) (sign | 31743);
            } else if (rounded < 2139095040) {
                return (short) (sign | 31744);
            } else {
                return (short) (sign | 31744 | ((8388607 & bits) >>> 13));
            }
        } else if (rounded >= 947912704) {
            // 1.0f gives (1065353216 - 939520000) >>> 13 = 15360, the same as fromHalf.
            return (short) (sign | ((magnitude - 939520000) >>> 13));
        } else {
            if (rounded < 855638016) {
                return (short) sign;
            }
            int exponent = magnitude >>> 23;
            return (short) (sign | (((magnitude & 8388607) | 8388608) + (8388608 >>> (exponent - 102)) >>> (126 - exponent)));
        }
    }
}

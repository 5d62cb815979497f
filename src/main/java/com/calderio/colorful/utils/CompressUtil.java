/*
 * Converts between packed 12-bit values (three bytes per two values, eight values in 12 bytes) and
 * a 16-byte form that holds each value left-aligned in a byte pair; the last two methods expand
 * the packed form the same way and compare against it.
 */
package com.calderio.colorful.utils;

public class CompressUtil {

    // 12位 转16位
    public static void convert12to16(byte[] input, byte[] output){
        // Arrays that are too short leave output untouched.
        if(input.length>=12 && output.length>=16) {

            int i = 0, k = 0;
            boolean b = true;
            for (i = 0; i < 16; k++, i++) {
                // Even pairs take a whole byte plus the next byte's high nibble, and odd pairs
                // take the leftover low nibble plus the next byte, so k advances three bytes per
                // two values; for example, AB CD EF expands to AB C0 DE F0.
                if (b) {
                    output[i] = input[k];
                    output[++i] = (byte) (input[k + 1] & 0xF0);
                }
                else {
                    output[i] = (byte) ((input[k++] & 0x0F) << 4);
                    output[i] |= (byte) (((input[k] & 0xF0) >> 4) & 0x0F);

                    output[++i] = (byte) ((input[k] & 0x0F) << 4);
                }

                b = !b;
            }
        }
    }

    // 16位 转12位
    public static void convert16to12(byte[] input, byte[] output){
        if(input.length>=16 && output.length>=12) {

            int i = 0, k = 0;
            boolean b = true;
            for (i = 0; i < 16; k++, i++) {
                if (b) {
                    // Reverses the expansion, so AB C0 DE F0 repacks to AB CD EF; the odd value's
                    // high nibble is ORed into the byte already set by the even pair, and the low
                    // nibble of each pair's second byte is ignored.
                    output[k] = input[i];
                    output[k + 1] = (byte) (input[++i] & 0xF0);
                }
                else {
                    output[k] |= (byte) (((input[i] >> 4) & 0x0F) & 0x0F);
                    output[++k] = (byte) ((input[i++] & 0x0F) << 4);
                    output[k] |= (byte) (((input[i] & 0xF0) >> 4) & 0x0F);
                }
                b = !b;
            }
        }
    }

    // 判断temp_16前两字节的12位值是否出现在temp_12展开后的数据中
    public static boolean isContains(byte[] temp_12, byte[] temp_16){
        byte[] out = new byte[16];
        if(temp_12.length>=12 && temp_16.length>=2) {

            int i = 0, k = 0;
            boolean b = true;
            for (i = 0; i < 16; k++, i++) {
                if (b) {
                    out[i] = temp_12[k];
                    out[++i] = (byte) (temp_12[k + 1] & 0xF0);
                }
                else {
                    out[i] = (byte) ((temp_12[k++] & 0x0F) << 4);
                    out[i] |= (byte) (((temp_12[k] & 0xF0) >> 4) & 0x0F);

                    out[++i] = (byte) ((temp_12[k] & 0x0F) << 4);
                }
                b = !b;

                // Returns true at the first of the eight expanded values that equals the value in
                // temp_16, ignoring the low nibble of temp_16's second byte.
                if((out[i-1]==temp_16[0]) && (out[i]==(byte) (temp_16[1]&0xF0))){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Expands temp_12 and returns true only if all eight values match input's byte pairs, ignoring
     * the low nibbles of input's second bytes; input needs at least 16 bytes, and a temp_12
     * shorter than 12 bytes gives false.
     */
    public static boolean isEquals(byte[] input, byte[] temp_12){

        boolean ret = false;

        byte[] temp_16 = new byte[16];
        if(temp_12.length>=12) {

            int i = 0, k = 0;
            boolean b = true;
            for (i = 0; i < 16; k++, i++) {
                if (b) {
                    temp_16[i] = temp_12[k];
                    temp_16[++i] = (byte) (temp_12[k + 1] & 0xF0);
                }
                else {
                    temp_16[i] = (byte) ((temp_12[k++] & 0x0F) << 4);
                    temp_16[i] |= (byte) (((temp_12[k] & 0xF0) >> 4) & 0x0F);

                    temp_16[++i] = (byte) ((temp_12[k] & 0x0F) << 4);
                }

                b = !b;
                if(temp_16[i-1]!=input[i-1]){
                    return ret;
                }
                if(temp_16[i]!=(byte) (input[i]&0xF0)){
                    return ret;
                }else{
                    ret = true;
                }
            }
        }

        return ret;
    }

}

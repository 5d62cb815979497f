/*
 * XORs a byte range in place with every entry of a fixed 20-entry table in turn, the last entry
 * being seg_bond.
 */
package com.calderio.colorful.utils;

public class EncryptUtil {

    static public void encode(byte[] in, int begin, int end, int seg_bond)
    {
        byte[] relation_table = {0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0,(byte)seg_bond};//19  //随机关系表 (placeholder)

        // end is inclusive, and the loop also stops at the array's end.
        while(begin <= end && begin < in.length)
        {
            for(int i =0; i < 20; i++)
            {
                in[begin] = (byte)(relation_table[i]^in[begin]);
            }
            begin = begin + 1;
        }
    }
}

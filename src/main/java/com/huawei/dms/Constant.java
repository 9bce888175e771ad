/*
 * Holds shared constants: a version byte, named small integers, all-ones masks from one to seven
 * bytes wide, charset names, canonical names of the boxed and primitive types, request parameter
 * keys and a timestamp pattern.
 */
package com.huawei.dms;

public class Constant {

    public static final byte VERSION = 0x01;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int FIVE = 5;
    public static final int SIX = 6;
    public static final int SEVEN = 7;
    public static final int EIGHT = 8;
    public static final int NINE = 9;

    public static final int OXFF = 0xFF;
    public static final int OXFFFF = 0xFFFF;
    public static final int OXFFFFFF = 0XFFFFFF;
    /**
     * The literal is an int with all 32 bits set, so this field equals -1, whereas the wider masks
     * are long literals and stay positive.
     */
    public static final int OXFFFFFFFF = 0XFFFFFFFF;
    public static final long OXFFFFFFFFFF = 0XFFFFFFFFFFL;
    public static final long OXFFFFFFFFFFFF = 0XFFFFFFFFFFFFL;
    public static final long OXFFFFFFFFFFFFFF = 0XFFFFFFFFFFFFFFL;

    public static final String UTF8 = "UTF-8";
    public static final String UTF16 = "UTF-16";
    public static final String GBK = "gbk";
    
    /**
     * getCanonicalName gives "java.lang.Byte" for the boxed class and "byte" for the primitive, so
     * each pair lets a type name be matched in either form.
     */
    public final static String BYTE_CLASS_NAME = Byte.class.getCanonicalName();
    public final static String BYTE_TYPE_NAME = byte.class.getCanonicalName();
    public final static String INTEGER_CLASS_NAME = Integer.class.getCanonicalName();
    public final static String INTEGER_TYPE_NAME = int.class.getCanonicalName();
    public final static String FLOAT_CLASS_NAME = Float.class.getCanonicalName();
    public final static String FLOAT_TYPE_NAME = float.class.getCanonicalName();
    public final static String DOUBLE_CLASS_NAME = Double.class.getCanonicalName();
    public final static String DOUBLE_TYPE_NAME = double.class.getCanonicalName();
    public final static String LONG_CLASS_NAME = Long.class.getCanonicalName();
    public final static String LONG_TYPE_NAME = long.class.getCanonicalName();
    public final static String BOOLEAN_CLASS_NAME = Boolean.class.getCanonicalName();
    public final static String BOOLEAN_TYPE_NAME = boolean.class.getCanonicalName();
    public final static String STRING_CLASS_NAME = String.class.getCanonicalName();

    /**
     * Parameter and header key names; the exact spelling matters because each is sent as given,
     * mixing camelCase and snake_case.
     */
    public static final String PROJECT_PARAM = "projectId";
    public static final String QUEUE_PARAM = "queueId";
    public static final String GROUP_PARAM = "groupId";
    public static final String CONSUME_ID_PARAM = "consumeId";
    public static final String CONSUME_MODE_PARAM = "consumeMode";
    public static final String AUTO_COMMIT_PARAM = "autoCommit";
    public static final String MAX_MSGS_PARAM = "max_msgs";
    public static final String TIME_WAIT_PARAM = "time_wait";
    public static final String TOKEN_PARAM = "x-auth-token";
    /**
     * The trailing Z is a quoted literal, so this pattern only prints the letter and does not
     * itself convert the time to UTC.
     */
    public static final String UTC_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";
}

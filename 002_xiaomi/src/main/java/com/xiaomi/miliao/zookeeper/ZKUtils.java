package com.xiaomi.miliao.zookeeper;

import com.xiaomi.miliao.utils.StringUtil;

public class ZKUtils {
    /**
     * 以"/"分割 将各级路径合并成一个路径字符串
     *
     * @param absolutePath 是否在头部加一个"/"前缀
     */
    public static String buildZkPaths(boolean absolutePath,String... array){
        // Joins the segments with "/" through StringUtil.join, with absolutePath deciding whether
        // a leading "/" is added.
        return StringUtil.join(absolutePath, false, "/", array);
    }
}

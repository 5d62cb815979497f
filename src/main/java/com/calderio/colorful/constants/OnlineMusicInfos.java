package com.calderio.colorful.constants;

import com.calderio.colorful.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface for storing Online Music Information constants.
 * This includes identifiers for different online music platforms,
 * their respective URLs, icon resource IDs, and string resource IDs.
 */
public interface OnlineMusicInfos {

    // The total count of online music options available.
    int count = 4;

    // Identifiers for different online music platforms.
    int baidu = 0;  // Baidu Music
    int qq = 1;     // QQ Music
    int xmly = 2;   // Ximalaya
    int kugou = 3;  // Kugou Music

    /**
     * Mapping of online music platform identifiers to their respective URLs.
     */
    Map<Integer, String> urlMap = new HashMap<Integer, String>() {{
        put(baidu, "http://music.baidu.com/home?fr=mo");
        put(qq, "https://m.y.qq.com");
        put(xmly, "http://m.ximalaya.com");
        put(kugou, "http://web.kugou.com/");
    }};

    /**
     * Mapping of online music platform identifiers to their respective icon resource IDs.
     */
    Map<Integer, Integer> iconIdMap = new HashMap<Integer, Integer>() {{
        put(baidu, R.drawable.ic_web_baidu);
        put(qq, R.drawable.ic_web_qq);
        put(xmly, R.drawable.ic_web_xmly);
        put(kugou, R.drawable.ic_web_kugou);
    }};

    /**
     * Mapping of online music platform identifiers to their respective string resource IDs.
     */
    Map<Integer, Integer> stringIdMap = new HashMap<Integer, Integer>() {{
        put(baidu, R.string.string_online_music_baidu);
        put(qq, R.string.string_online_music_qq);
        put(xmly, R.string.string_online_music_xmly);
        put(kugou, R.string.string_online_music_kugou);
    }};
}

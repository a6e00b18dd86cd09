/*
 * Lazily creates one shared Random seeded with the current time in milliseconds and draws ints
 * from it; every call after the first reuses that generator.
 */
package jp.pelriza.ecnavixshufoo.util;

import java.util.Date;
import java.util.Random;

public class RandomUtil {

    private static Random randomInstance = null;

    /**
     * 現在時刻をシードにした乱数生成器を返します
     *
     * @return
     */
    public static Random getRandomInstance() {
        if(randomInstance == null){
            Date d = new Date();
            long seed = d.getTime();
            randomInstance = new Random(seed);
        }
        return randomInstance;
    }

    /**
     * 疑似乱数を取得します
     * @return
     */
    public static int getNextInt() {
        return getRandomInstance().nextInt();
    }

    /**
     * 0以上n未満の疑似乱数を取得します
     * @param n
     * @return
     */
    public static int getNextInt(int n) {
        // n must be positive, otherwise Random.nextInt throws IllegalArgumentException.
        return getRandomInstance().nextInt(n);
    }
}

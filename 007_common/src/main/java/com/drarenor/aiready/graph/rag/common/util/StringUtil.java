/*
 * Splits a string into fixed-size chunks, where each chunk after the first starts overlapSize
 * characters before the previous chunk's end, so neighbouring chunks share text. For length 10,
 * chunkSize 4 and overlap 1, the chunks are [0,4), [3,7) and [6,10), and the last chunk may be
 * shorter. Overlap is capped at chunkSize - 1 so every step advances at least one character.
 */
package com.drarenor.aiready.graph.rag.common.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    public static List<String> splitStringWithOverlap(String str, int chunkSize, int overlapSize) {
        // 如果字符串为null或空，返回空列表
        List<String> result = new ArrayList<>();
        if (str == null || str.isEmpty() || chunkSize <= 0) {
            return result;
        }

        // 考虑边界情况，确保重叠大小小于块大小
        overlapSize = Math.min(overlapSize, chunkSize - 1); // 最大重叠为块大小-1

        int length = str.length();
        int startIndex = 0;

        while (startIndex < length) {
            // 计算当前块的结束位置
            int endIndex = Math.min(startIndex + chunkSize, length);

            // 添加当前块到结果列表
            result.add(str.substring(startIndex, endIndex));

            // 如果已经到达字符串末尾，退出循环
            if (endIndex >= length) {
                break;
            }

            // 计算下一个块的起始位置，确保有重叠
            startIndex = endIndex - overlapSize;

            // 确保startIndex至少等于前一个的endIndex，避免无限循环或没有步进的情况
            if (startIndex >= endIndex) {
                // A negative overlap would push startIndex past endIndex and skip characters, so
                // it is treated as no overlap; an overlap of 0 also lands here unchanged.
                startIndex = endIndex;
            }
        }

        return result;
    }
}

/*
 * Contract for publish steps: PublishService picks the implementation whose key matches a prefixed
 * file name, ignoring case.
 */
package com.drarenor.aiready.publish.service;

import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;

import java.io.File;
import java.util.Map;

public interface FileProcessor {
    String key();

    ProcessResult process(File file, PublishContext context, Map<String, Object> params);

}

/*
 * Plain mutable record linking a job code to one API's id and description, tagged with product
 * name and version.
 */
package com.drarenor.aiready.assistant.graph.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Generated equals and hashCode compare all five fields.
 */
@Data//用于生成equals、hashCode、toString等方法
@NoArgsConstructor//无参数构造函数
public class KnoApiMetadata {

    //获取job_code
    private String jobCode;

    //获取job_function下所对应的api接口的描述
    private String apiContent;

    //获取api_id
    private String apiId;

    //获取product_name
    private String productName;

    //获取product_version
    private String productVersion;
}

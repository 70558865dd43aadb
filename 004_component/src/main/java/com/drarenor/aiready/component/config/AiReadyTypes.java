/*
 * Holds string constants for API kinds, loader modes and rule kinds; interface fields are
 * implicitly public, static and final.
 */
package com.drarenor.aiready.component.config;

/***
 * 定义项目常量/类型
 */
public interface AiReadyTypes {
String api_type_application_api="application_api";
 String api_type_dataconnector_api="dataconnector_api";

 String loaderMode_db="db";
 String loaderMode_file="file";
 String loaderMode_both="both";
 String rule_type_group="FormulaGroup";
 String rule_type_Formula="Formula";
 String rule_type_Validator="Validator";



}

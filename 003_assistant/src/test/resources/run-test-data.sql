-- Job metadata of the test job tst_order in the run database (its UI-entity row comes from /api/assistant/pgtopg).
DELETE FROM kno_job_info WHERE code = 'tst_order';
INSERT INTO kno_job_info (code, name, job_function_content, product_name, product_version) VALUES ('tst_order', '测试订单维护',
 '[{"functionCode":"add","apiId":"api_add"},{"functionCode":"edit","apiId":"api_edit"},{"functionCode":"search","apiId":"api_list"},{"functionCode":"submit","apiId":"api_submit"}]',
 'TST', '1.0');
DELETE FROM kno_api_metadata WHERE job_code = 'tst_order';
INSERT INTO kno_api_metadata (type, product_name, product_version, job_code, api_id, api_content)
 VALUES ('application_api', 'TST', '1.0', 'tst_order', 'api_list', '{"api":"tst.order.list"}');
DELETE FROM vector_store_generate WHERE metadata->>'source' = 'tst_order';

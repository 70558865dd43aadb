-- SCL rows of the test jobs: tst_order (a root and a detail entity), tst_noroot (no root entity).
DELETE FROM scl_dict_item WHERE id BETWEEN 9900 AND 9999;
DELETE FROM scl_ui_entity_property WHERE id BETWEEN 9900 AND 9999;
DELETE FROM scl_ui_entity WHERE id BETWEEN 9900 AND 9999;
DELETE FROM scl_job_function WHERE id BETWEEN 9900 AND 9999;
DELETE FROM scl_job WHERE id BETWEEN 9900 AND 9999;
DELETE FROM scl_business_object WHERE id BETWEEN 9900 AND 9999;
DELETE FROM scl_product_version WHERE id BETWEEN 9900 AND 9999;
DELETE FROM scl_product WHERE id BETWEEN 9900 AND 9999;
INSERT INTO scl_product (id, name) VALUES (9900, 'TST');
INSERT INTO scl_product_version (id, product_id, version) VALUES (9900, 9900, '1.0');
INSERT INTO scl_business_object (id, code, product_version_id) VALUES (9900, 'tst_bo', 9900), (9901, 'tst_bo2', 9900);
INSERT INTO scl_job (id, code, name, description, product_version_id, business_object_id) VALUES
 (9900, 'tst_order', '测试订单维护', '维护测试订单的表头与明细', 9900, 9900),
 (9901, 'tst_noroot', '无根作业', '没有根实体的作业', 9900, 9901);
INSERT INTO scl_job_function (id, job_id, name, code) VALUES (9900, 9900, '新增', 'add'), (9901, 9900, '查询', 'search');
INSERT INTO scl_ui_entity (id, job_id, name, entity_type, display_name, description) VALUES
 (9900, 9900, 'tst_head', 'root', '测试订单', '订单表头'),
 (9901, 9900, 'tst_line', 'detail', '订单明细', '订单明细行'),
 (9902, 9901, 'tst_other', 'detail', '其他', '其他实体');
INSERT INTO scl_ui_entity_property (id, entity_id, name, display_name, description, data_type, length, digit, property_type, relation_entity_name, is_required, dict_id) VALUES
 (9900, 9900, 'customer', '客户', '下单客户', 'string', 10, 0, 'simple', NULL, true, NULL),
 (9901, 9900, 'status', '状态', '单据状态', 'string', 1, 0, 'simple', NULL, false, 9900),
 (9902, 9900, 'lines', '明细', '订单明细', 'array', 0, 0, 'collection', 'tst_line', false, NULL),
 (9903, 9901, 'item', '料号', '商品料号', 'string', 40, 0, 'simple', NULL, true, NULL),
 (9904, 9902, 'note', '备注', '备注', 'string', 40, 0, 'simple', NULL, false, NULL);
INSERT INTO scl_dict_item (id, dict_id, code, name) VALUES (9900, 9900, 'N', '未审核'), (9901, 9900, 'Y', '已审核');

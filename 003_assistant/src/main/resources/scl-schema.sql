-- The SCL metadata tables the assistant reads (database aiready_scl); SCL itself owns them.
CREATE TABLE IF NOT EXISTS scl_product (id BIGSERIAL PRIMARY KEY, name VARCHAR(128));
CREATE TABLE IF NOT EXISTS scl_product_version (id BIGSERIAL PRIMARY KEY, product_id BIGINT, version VARCHAR(64));
CREATE TABLE IF NOT EXISTS scl_business_object (id BIGSERIAL PRIMARY KEY, code VARCHAR(128), product_version_id BIGINT);
CREATE TABLE IF NOT EXISTS scl_job (id BIGSERIAL PRIMARY KEY, code VARCHAR(128), name VARCHAR(256), description TEXT,
    product_version_id BIGINT, business_object_id BIGINT);
CREATE TABLE IF NOT EXISTS scl_job_function (id BIGSERIAL PRIMARY KEY, job_id BIGINT, name VARCHAR(256), code VARCHAR(128));
CREATE TABLE IF NOT EXISTS scl_ui_entity (id BIGSERIAL PRIMARY KEY, job_id BIGINT, name VARCHAR(128), entity_type VARCHAR(32),
    display_name VARCHAR(256), description TEXT);
CREATE TABLE IF NOT EXISTS scl_ui_entity_property (id BIGSERIAL PRIMARY KEY, entity_id BIGINT, name VARCHAR(128),
    display_name VARCHAR(256), description TEXT, data_type VARCHAR(64), length INT, digit INT, property_type VARCHAR(64),
    relation_entity_name VARCHAR(128), is_required BOOLEAN, dict_id BIGINT);
CREATE TABLE IF NOT EXISTS scl_dict_item (id BIGSERIAL PRIMARY KEY, dict_id BIGINT, code VARCHAR(128), name VARCHAR(256));
CREATE TABLE IF NOT EXISTS scl_entity (id BIGSERIAL PRIMARY KEY, name VARCHAR(128));
CREATE TABLE IF NOT EXISTS scl_entity_property (id BIGSERIAL PRIMARY KEY, entity_id BIGINT);
CREATE TABLE IF NOT EXISTS scl_openwindow (id BIGSERIAL PRIMARY KEY, job_id BIGINT, entity_property_id BIGINT, api_id BIGINT,
    code VARCHAR(128), display_name VARCHAR(256), path VARCHAR(512), schema VARCHAR(256), content TEXT, description TEXT,
    create_time TIMESTAMP, create_by VARCHAR(64), create_name VARCHAR(64), modified_time TIMESTAMP, modified_by VARCHAR(64),
    modified_name VARCHAR(64), description_ai TEXT, class_full_name VARCHAR(256), translate TEXT, product_version_id BIGINT,
    back_fill_fields TEXT, sort_id INT);

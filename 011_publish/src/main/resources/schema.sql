CREATE TABLE IF NOT EXISTS kno_table_meta (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    tag VARCHAR(255),
    metastr TEXT,
    metajson TEXT,
    sub_tables TEXT,
    fk_tables TEXT
);

CREATE TABLE IF NOT EXISTS kno_data_entity_metadata (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    business_object_code VARCHAR(255),
    content TEXT
);

CREATE TABLE IF NOT EXISTS kno_entity_related_data (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    business_object_code VARCHAR(255),
    content TEXT
);

CREATE TABLE IF NOT EXISTS kno_entity_related_variable (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    business_object_code VARCHAR(255),
    content TEXT
);

CREATE TABLE IF NOT EXISTS kno_job_info (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    business_object_code VARCHAR(255),
    description TEXT,
    job_function_content TEXT
);

CREATE TABLE IF NOT EXISTS kno_api_metadata (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    api_id VARCHAR(255),
    api_content TEXT,
    api_description TEXT,
    type VARCHAR(64),
    job_code VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS kno_apiparam_convert_config (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    job_code VARCHAR(255),
    api_id VARCHAR(255),
    actionparam_content TEXT
);

CREATE TABLE IF NOT EXISTS kno_job_rule (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    job_code VARCHAR(255),
    type VARCHAR(64),
    rule_content TEXT
);

CREATE TABLE IF NOT EXISTS kno_job_ui_dataentity_metadata (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    job_code VARCHAR(255),
    ui_entity_code VARCHAR(255),
    ui_entity_display_name VARCHAR(255),
    ui_entity_description TEXT,
    ui_entity_content TEXT,
    ui_entity_content_md TEXT,
    business_object_code VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS kno_job_openwin_config (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    openwin_id VARCHAR(255),
    job_code VARCHAR(255),
    api_id VARCHAR(255),
    dsl_code VARCHAR(255),
    openwin_type VARCHAR(64),
    path VARCHAR(255),
    schema TEXT,
    condition TEXT,
    dependency_fields TEXT,
    action_params TEXT,
    backfilled_schema TEXT,
    trigger_schema TEXT,
    content TEXT
);

CREATE TABLE IF NOT EXISTS kno_job_pagedsl (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    job_code VARCHAR(255),
    page_config TEXT
);

CREATE TABLE IF NOT EXISTS kno_pagedsl (
    id BIGINT PRIMARY KEY,
    code VARCHAR(255),
    name VARCHAR(255),
    product_name VARCHAR(255),
    product_version VARCHAR(64),
    source_id VARCHAR(255),
    dsl_code VARCHAR(255),
    page_code VARCHAR(255),
    dsl_content TEXT,
    is_default BOOLEAN,
    job_code VARCHAR(255)
);

-- Run database of the assistant (aiready_assistant). vector_store_generate is created by PgVectorStore.
CREATE TABLE IF NOT EXISTS ai_chat_memory (
    id          BIGSERIAL PRIMARY KEY,
    chatid      VARCHAR(128),
    type        VARCHAR(32),
    turn        INT,
    user_input  TEXT,
    content     TEXT,
    created_at  TIMESTAMP DEFAULT now()
);

CREATE TABLE IF NOT EXISTS kno_job_info (
    id                   BIGSERIAL PRIMARY KEY,
    code                 VARCHAR(128),
    name                 VARCHAR(256),
    job_function_content TEXT,
    product_name         VARCHAR(128),
    product_version      VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS kno_job_ui_dataentity_metadata (
    id                     BIGINT PRIMARY KEY,
    job_code               VARCHAR(128),
    ui_entity_code         VARCHAR(128),
    ui_entity_display_name VARCHAR(256),
    ui_entity_description  TEXT,
    ui_entity_content      TEXT,
    ui_entity_content_md   TEXT,
    business_object_code   VARCHAR(128),
    product_name           VARCHAR(128),
    product_version        VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS kno_api_metadata (
    id              BIGSERIAL PRIMARY KEY,
    type            VARCHAR(64),
    product_name    VARCHAR(128),
    product_version VARCHAR(64),
    job_code        VARCHAR(128),
    api_id          VARCHAR(128),
    api_content     TEXT
);

CREATE TABLE IF NOT EXISTS business_openwindow (
    window_id              BIGSERIAL PRIMARY KEY,
    entity_code            VARCHAR(128),
    job_code               VARCHAR(128),
    window_api_id          BIGINT,
    path                   VARCHAR(512),
    schema                 VARCHAR(256),
    window_code            VARCHAR(128),
    class_full_name        VARCHAR(256),
    window_description     TEXT,
    window_content         TEXT,
    product_name           VARCHAR(128),
    product_version        VARCHAR(64),
    translate              TEXT,
    schema_display_name    VARCHAR(256),
    sort_id                INT,
    scl_product_version_id BIGINT
);

CREATE TABLE IF NOT EXISTS business_openwindow_backfill (
    id              BIGSERIAL PRIMARY KEY,
    window_id       BIGINT,
    entity_code     VARCHAR(128),
    job_code        VARCHAR(128),
    path            VARCHAR(512),
    backfill_schema VARCHAR(256),
    product_name    VARCHAR(128),
    product_version VARCHAR(64)
);

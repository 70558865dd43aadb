CREATE TABLE IF NOT EXISTS sys_tenant_info (
    id BIGINT PRIMARY KEY,
    tenant_id VARCHAR(64),
    tenant_name VARCHAR(255),
    replication_code VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS app_info (
    id BIGINT PRIMARY KEY,
    app_code VARCHAR(64) NOT NULL UNIQUE,
    product_name VARCHAR(255),
    product_version VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS ai_ready_replication (
    id BIGINT PRIMARY KEY,
    replication_code VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS ai_ready_replication_lib (
    id BIGINT PRIMARY KEY,
    replication_code VARCHAR(64)
);

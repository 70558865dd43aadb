-- Tables of the graph RAG program (database aiready_graph); run at start (spring.sql.init.mode=always).
-- The vector store tables (vector_store_sql_example, vector_store_openapi_2) are created by PgVectorStore.
create table if not exists role (role_code varchar(64) primary key, role_name varchar(128), business_scope text);
create table if not exists domain (domain_code varchar(64) primary key, domain_name varchar(128));
create table if not exists module (module_code varchar(64) primary key, module_name varchar(128), domain_code varchar(64),
    entitys text, entity_count int);
create table if not exists module_entity (id bigserial primary key, entity_code varchar(128), entity_name varchar(128),
    filed_codes text, filed_names text, term text, plan_entity boolean default false);
create table if not exists table_meta (id bigserial primary key, name varchar(128), tag text, sub_tables text default '[]',
    fk_tables text default '[]', metastr text, metajson text);
create table if not exists chat_history (id bigserial primary key, chatid varchar(128), turn int, query text,
    generated_sql text, db_data text, created_at timestamp default now());
create table if not exists history (id bigserial primary key, query text, sql_str text, used int default 0,
    data_size int default 0, create_time timestamp default now());
create table if not exists job_param (job_code varchar(128) primary key, params text);
create table if not exists t_role_entity (id bigserial primary key, role_code varchar(64), role_name varchar(128),
    entity_code varchar(128), entity_name varchar(128), field_codes text, field_names text, term text);
create table if not exists t_table_fk (table_name varchar(128), sql_str text);
create table if not exists t_validate_sql (id bigserial primary key, q text, a text, error boolean, data text);
create table if not exists t_table_field_ext (table_name varchar(128), field_name varchar(128), content text,
    need_remove boolean default false);
create table if not exists scl_table (id bigint primary key, business_object_id bigint, product_version_id bigint,
    name varchar(128), display_name varchar(128), parent_id bigint default 0);
create table if not exists scl_table_field (id bigint primary key, product_version_id bigint, table_id bigint,
    name varchar(128), display_name varchar(128), data_type varchar(64), length int, relation_field_id bigint,
    is_primary_key boolean default false, is_required boolean default false, is_unique boolean default false);

-- Example rows for the graph RAG program: run against aiready_graph with the embedding of the query plan's
-- text as psql variable emb (see the README), then the E10 rows against aiready_e10 (\connect below).
delete from role; delete from domain; delete from module; delete from module_entity; delete from table_meta;
delete from job_param; delete from vector_store_sql_example; truncate history restart identity;
insert into role values ('SALES', '销售', '订单 客户');
insert into domain values ('SCM', '供应链');
insert into module values ('SO', '销售订单', 'SCM', 'sales_order', 1);
insert into module_entity(entity_code, entity_name, filed_codes, filed_names, term, plan_entity)
values ('sales_order', '销售订单', 'doc_no,customer,amount', '单号,客户,金额', '订单', true);
insert into table_meta(name, tag, sub_tables, fk_tables, metastr) values ('sales_order', '销售订单', '[]', '[]',
    'create table sales_order(doc_no varchar, customer varchar, amount numeric) -- 销售订单');
insert into history(query, sql_str, used, data_size) values ('全部订单', 'select * from sales_order', 1, 0);
insert into job_param values ('JOB1', 'customer 客户; status 状态');
-- a query plan: a row of the SQL example vector store with sourceFrom = query_plan
insert into vector_store_sql_example(id, content, metadata, embedding) values ('00000000-0000-0000-0000-000000000001',
    '实体：sales_order 查询条件：全部 {"entity": "sales_order", "condition": "全部"}',
    '{"sourceFrom": "query_plan", "mainTable": "sales_order", "tables": "sales_order", "example": "select doc_no, customer, amount from sales_order", "content": ""}',
    :'emb');
\connect aiready_e10
drop table if exists sales_order;
create table sales_order(doc_no varchar(32), customer varchar(64), amount numeric);
insert into sales_order values ('SO001', 'ACME', 100), ('SO002', 'Globex', 250);

delete from role;
delete from domain;
delete from module;
delete from module_entity;
delete from table_meta;
delete from chat_history;
delete from history;
delete from job_param;
delete from vector_store_sql_example;
insert into role values ('SALES', '销售', '订单');
insert into domain values ('SCM', '供应链');
insert into module values ('SO', '销售订单', 'SCM', 'sales_order', 1);
insert into module_entity(entity_code, entity_name, term, plan_entity) values ('sales_order', '销售订单', '订单', true);
insert into table_meta(name, tag, sub_tables, fk_tables, metastr)
values ('sales_order', '销售订单', '[]', '[]', 'create table sales_order(doc_no varchar, customer varchar, amount numeric)');
insert into history(query, sql_str, used, data_size) values ('全部订单', 'select * from sales_order', 1, 0);
insert into job_param values ('JOB1', 'customer 客户');

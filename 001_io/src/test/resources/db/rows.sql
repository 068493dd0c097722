-- Rows of the tests over H2, on the schema io/oblevik/runtime/sql/schema.sql.
-- Profile DEMO, region R1: version 1 (active, valid from 2000) and version 2 (valid from 2100).
insert into region (id, code, profile_code) values (1, 'R1', 'DEMO');
insert into regionversion (id, region_id, versionnumber, active) values (1, 1, '1', 1);
insert into regionversion (id, region_id, versionnumber, active) values (2, 1, '2', 0);
insert into regionversionschedule (regionversion_id, validfrom) values (1, timestamp '2000-01-01 00:00:00');
insert into regionversionschedule (regionversion_id, validfrom) values (2, timestamp '2100-01-01 00:00:00');

-- demo.rate (product, channel in ... -> rate), version 1; version 2 has one default row
insert into parameter (id, name, nullable, digest, regionversion_id) values (10, 'demo.rate', 1, 'rate-v1', 1);
insert into parameter (id, name, nullable, digest, regionversion_id) values (11, 'demo.rate', 1, 'rate-v2', 2);
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, matcher, property) values (101, 10, null, 'input', 1, 'product', 'string', null, 'product');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, matcher, property) values (102, 10, null, 'input', 2, 'channel', 'string', 'in', 'channel');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, matcher, property) values (103, null, 10, 'output', 1, 'rate', 'number', null, null);
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, matcher, property) values (111, 11, null, 'input', 1, 'product', 'string', null, 'product');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, matcher, property) values (112, null, 11, 'output', 1, 'rate', 'number', null, null);
insert into parameterentry (parameter_id, level1, level2, level3) values (10, 'CAR', 'WEB,MOBILE', '1.5');
insert into parameterentry (parameter_id, level1, level2, level3) values (10, 'CAR', 'AGENT', '1.2');
insert into parameterentry (parameter_id, level1, level2, level3) values (10, '*', '*', '2.0');
insert into parameterentry (parameter_id, level1, level2) values (11, '*', '3.0');

-- demo.covers: several rows, typed outputs; demo.label: outputs in external storage
insert into parameter (id, name) values (12, 'demo.covers');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (121, 12, null, 'input', 1, 'product', 'string', 'product');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (122, null, 12, 'output', 1, 'cover', 'string', null);
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (123, null, 12, 'output', 2, 'limit', 'integer', null);
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (124, null, 12, 'output', 3, 'since', 'date', null);
insert into parameterentry (parameter_id, level1, level2, level3, level4) values (12, 'CAR', 'OC', '1000', '2020-01-01');
insert into parameterentry (parameter_id, level1, level2, level3, level4) values (12, 'CAR', 'AC', '5000', '2021-06-30');
insert into parameterentry (parameter_id, level1, level2, level3, level4) values (12, '*', 'NNW', '100', '2019-01-01');
insert into parameter (id, name) values (13, 'demo.label');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property, external_flag) values (131, 13, null, 'input', 1, 'product', 'string', 'product', 0);
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property, external_flag) values (132, null, 13, 'output', 1, 'label', 'string', null, 1);
insert into parameterentry (parameter_id, level1, level2) values (13, 'CAR', '@1');
insert into parameterentry (parameter_id, level1, level2) values (13, '*', '@2');
insert into externalstorage (id, value) values (1, 'Motor insurance');
insert into externalstorage (id, value) values (2, 'Other insurance');

-- functions: Groovy, Rhino and a flow
insert into functionimpl (id, type, args, body) values (20, 'groovy', 'ctx,amount', 'return oblevik.getNumber(''demo.rate'', ctx) * amount');
insert into hyp_function (id, name, type, implementation_id) values (20, 'demo.premium', 'groovy', 20);
insert into functionformalargument (function_id, name, datatype, ordercolumn) values (20, 'ctx', 'OBJECT', 1);
insert into functionformalargument (function_id, name, datatype, ordercolumn) values (20, 'amount', 'BIG_DECIMAL', 2);
insert into functionimpl (id, type, args, body) values (21, 'rhino', 'ctx,x', 'return x * 2');
insert into hyp_function (id, name, type, implementation_id) values (21, 'demo.twice', 'rhino', 21);
insert into functionimpl (id, type, args, body) values (22, 'flow', null, '{"version":"1","arguments":["amount"],"startNodeId":"n1",
 "variables":[{"name":"rate","type":"number","value":null,"returned":true},{"name":"premium","type":"number","value":null,"returned":true}],
 "nodes":[{"id":"n1","actions":[{"type":"DECISION_TABLE","value":"demo.rate","outputVariable":"rate","arguments":[]},
  {"type":"FUNCTION","value":"demo.premium","outputVariable":"premium","arguments":[{"source":"INPUT","value":"amount"}]}],
  "links":[],"defaultNextNode":null,"position":{"x":0,"y":0}}]}');
insert into hyp_function (id, name, type, implementation_id) values (22, 'flow$demo.quote', 'flow', 22);

-- domain of DEMO: ROOT holds products, CAR is one
insert into domaintype (id, code, name, roottype, profile_code) values (1, 'ROOT', 'Root', 1, 'DEMO');
insert into domaintype (id, code, name, typenature, profile_code) values (2, 'PRODUCT', 'Product', 'PRODUCT', 'DEMO');
insert into domaintypecollection (id, code, name, type_id, collectiontype_id, multiple) values (200, 'products', 'Products', 1, 2, 1);
insert into domainelement (id, code, name, collection_id, profile_code) values (300, 'CAR', 'Car', 200, 'DEMO');
insert into domaintypeattribute (id, type_id, attrtype, code, name) values (1, 2, 'number', 'rate', 'Rate');
insert into domainelementattribute (id, domainelement_id, typeattribute_id, refname, reftype) values (1, 300, 1, 'demo.rate', 'PARAMETER');
insert into domainelementextraattr (id, domainelement_id, code, name, attrtype, attrvalue, reftype) values (1, 300, 'label', 'Label', 'string', 'Car', 'LITERAL');
insert into category (id, name) values (1, 'motor');
insert into domainelement_category (domainelements_id, categories_id) values (300, 1);

-- demo.slave reads the matrix of demo.rate through its level codes
insert into parameter (id, name, slave, mastername) values (15, 'demo.slave', 1, 'demo.rate');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (151, 15, null, 'input', 1, 'product', 'string', 'product');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (152, null, 15, 'output', 1, 'rate', 'number', null);

-- jan's open work session changes demo.rate of version 1; jan pins version 1 of R1
insert into worksession (id, status, username) values (1, 'OPEN', 'jan');
insert into parameter (id, name, nullable, regionversion_id, head, worksessionid) values (14, 'demo.rate', 1, 1, 0, 1);
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (141, 14, null, 'input', 1, 'product', 'string', 'product');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (142, null, 14, 'output', 1, 'rate', 'number', null);
insert into parameterentry (parameter_id, level1, level2) values (14, '*', '9.9');
insert into worksessionelement (id, worksession_id, elementid, code, type, operation, regionversionid_id) values (1, 1, 14, 'demo.rate', 'PARAMETER', 'UPDATE', 1);
insert into userregionversion (username, regionversion_id) values ('jan', 1);

-- demo.ext: the matrix comes from table ext_rate of the external data source 'ext'
insert into parameter (id, name, external_source, external_datasource, external_inmem_query) values (16, 'demo.ext', 1, 'ext', 'select product, rate from ext_rate');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (161, 16, null, 'input', 1, 'product', 'string', 'product');
insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property) values (162, null, 16, 'output', 1, 'rate', 'number', null);

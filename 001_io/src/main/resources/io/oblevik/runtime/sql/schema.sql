-- The tables and sequences the runtime's JDBC DAOs read and write (io.oblevik.runtime.dao.**,
-- io.oblevik.runtime.diagnostic.**). One script for H2 and PostgreSQL.
--
-- * Names are unquoted: the DAOs write them in mixed case, PostgreSQL folds them to lower case and
--   H2 to upper case, and both look result set labels up case-insensitively.
-- * Flags (archive, head, active, ...) are smallint 0/1: the SQL compares them with 1 and 0.
-- * Heads carry worksessionid 0 and copyfromid 0, so those columns have no foreign key.
-- * externalstorage.value: on H2 2.x VALUE is a keyword; connect with ;NON_KEYWORDS=VALUE.
-- * Every statement is re-runnable (IF NOT EXISTS).

-- regions, versions, schedules

create table if not exists region (
    id              integer       not null primary key,
    code            varchar(100)  not null,
    -- upper case: VersionJdbcDao.getAllRegionVersionsList(profile) upper-cases its argument
    profile_code    varchar(100),
    archive         smallint      default 0 not null
);

create table if not exists regionversion (
    id              integer       not null primary key,
    region_id       integer       not null references region (id),
    versionnumber   varchar(100)  not null,
    active          smallint      default 1 not null,
    archive         smallint      default 0 not null,
    lastupdate      timestamp     default localtimestamp not null
);

create table if not exists regionversionschedule (
    regionversion_id integer      not null references regionversion (id),
    validfrom       timestamp     not null
);

create table if not exists userregionversion (
    username        varchar(100)  not null,
    regionversion_id integer      not null references regionversion (id)
);

-- work sessions

create table if not exists worksession (
    id              integer       not null primary key,
    -- OPEN, REJECTED, PUBLISHED
    status          varchar(20)   not null,
    username        varchar(100)  not null,
    remotesession   smallint      default 0 not null,
    lastupdate      timestamp     default localtimestamp not null
);

create table if not exists worksessionelement (
    id              integer       not null primary key,
    worksession_id  integer       not null references worksession (id),
    elementid       integer,
    code            varchar(255),
    -- PARAMETER, FUNCTION, DOMAIN_OBJECT, FLOW
    type            varchar(20),
    -- CREATE, UPDATE, DELETE
    operation       varchar(20),
    regionversionid_id integer    references regionversion (id)
);

-- parameters

create table if not exists parameter (
    id              integer       not null primary key,
    name            varchar(255)  not null,
    cacheable       smallint      default 1 not null,
    nullable        smallint      default 0 not null,
    dictionary      smallint      default 0 not null,
    sort            varchar(1000),
    lastupdate      timestamp     default localtimestamp not null,
    digest          varchar(255),
    slave           smallint      default 0 not null,
    mastername      varchar(255),
    distinct_flag   smallint      default 0 not null,
    external_source smallint      default 0 not null,
    external_inmem_query varchar,
    external_nonmem_query varchar,
    external_fingerprint_query varchar,
    external_datasource varchar(100),
    auto_refresh    smallint      default 0 not null,
    auto_refresh_period varchar(50),
    eager_reload    smallint      default 0 not null,
    hotswap_reload  smallint      default 0 not null,
    linked_param_id integer       references parameter (id),
    ai_model_source smallint      default 0 not null,
    regionversion_id integer      references regionversion (id),
    head            smallint      default 1 not null,
    worksessionid   integer       default 0 not null,
    archive         smallint      default 0 not null
);

create table if not exists parameterlevel (
    id              integer       not null primary key,
    parameter_id_in integer       references parameter (id),
    parameter_id_out integer      references parameter (id),
    -- 'input' or 'output'
    leveltype       varchar(10)   not null,
    orderno         integer       not null,
    code            varchar(255),
    type            varchar(50),
    matcher         varchar(50),
    reverse_matcher smallint      default 0 not null,
    property        varchar(255),
    levelcreator    varchar(1000),
    union_flag      smallint      default 0 not null,
    array_flag      smallint      default 0 not null,
    external_flag   smallint      default 0 not null
);

create table if not exists parameterentry (
    parameter_id    integer       not null references parameter (id),
    level1          varchar,
    level2          varchar,
    level3          varchar,
    level4          varchar,
    level5          varchar,
    level6          varchar,
    level7          varchar,
    -- with more than 8 levels, level8 holds the rest joined by #col#
    level8          varchar
);

create table if not exists aimodelsource (
    parameterid     integer       not null references parameter (id),
    filename        varchar(255),
    uploaddate      timestamp     not null,
    model           bytea
);

create table if not exists externalstorage (
    id              integer       not null primary key,
    value           varchar
);

-- functions

create table if not exists functionimpl (
    id              integer       not null primary key,
    -- rhino, groovy, python, flow
    type            varchar(20)   not null,
    args            varchar(1000),
    -- the script, or the flow JSON
    body            varchar
);

create table if not exists hyp_function (
    id              integer       not null primary key,
    name            varchar(255)  not null,
    type            varchar(20),
    implementation_id integer     not null references functionimpl (id),
    log_level       varchar(10),
    lastupdate      timestamp     default localtimestamp not null,
    regionversion_id integer      references regionversion (id),
    head            smallint      default 1 not null,
    worksessionid   integer       default 0 not null,
    archive         smallint      default 0 not null
);

create table if not exists functionformalargument (
    -- functionimpl.id (joined with hyp_function.implementation_id)
    function_id     integer       not null references functionimpl (id),
    name            varchar(255)  not null,
    datatype        varchar(50),
    ordercolumn     integer       not null
);

-- domain model

create table if not exists domaintype (
    id              integer       not null primary key,
    code            varchar(255)  not null,
    name            varchar(255),
    -- PRODUCT, COVER, INSURANCE_OBJECT, COMPLEX_COVER
    typenature      varchar(30),
    roottype        smallint      default 0 not null,
    profile_code    varchar(100),
    archive         smallint      default 0 not null,
    modifieddate    timestamp     default localtimestamp not null
);

create table if not exists domaintypecollection (
    id              integer       not null primary key,
    code            varchar(255)  not null,
    name            varchar(255),
    -- the owning type
    type_id         integer       not null references domaintype (id),
    -- the held type
    collectiontype_id integer     not null references domaintype (id),
    multiple        smallint      default 0 not null,
    visible         smallint      default 1 not null,
    collorder       integer       default 0 not null,
    archive         smallint      default 0 not null,
    modifieddate    timestamp     default localtimestamp not null
);

create table if not exists domaintypeattribute (
    id              integer       not null primary key,
    type_id         integer       not null references domaintype (id),
    attrtype        varchar(50),
    code            varchar(255)  not null,
    name            varchar(255),
    description     varchar(1000),
    groupname       varchar(255),
    grouporder      integer       default 0 not null,
    attrorder       integer       default 0 not null,
    -- LITERAL, PARAMETER, FUNCTION, UTIL_FUNCTION, FLOW
    defaultreftype  varchar(20),
    defaultrefname  varchar(1000),
    archive         smallint      default 0 not null,
    modifieddate    timestamp     default localtimestamp not null
);

create table if not exists domainelement (
    id              integer       not null primary key,
    code            varchar(255)  not null,
    name            varchar(255),
    description     varchar(1000),
    parent_id       integer       references domainelement (id),
    collection_id   integer       references domaintypecollection (id),
    regionversion_id integer      references regionversion (id),
    copyfromid      integer       default 0 not null,
    worksessionid   integer       default 0 not null,
    head            smallint      default 1 not null,
    archive         smallint      default 0 not null,
    profile_code    varchar(100),
    lastupdate      timestamp     default localtimestamp not null
);

create table if not exists domainelementattribute (
    id              integer       not null primary key,
    domainelement_id integer      not null references domainelement (id),
    typeattribute_id integer      not null references domaintypeattribute (id),
    refname         varchar(1000),
    reftype         varchar(20)   not null
);

create table if not exists domainelementextraattr (
    id              integer       not null primary key,
    domainelement_id integer      not null references domainelement (id),
    code            varchar(255)  not null,
    name            varchar(255),
    description     varchar(1000),
    attrtype        varchar(50),
    attrvalue       varchar(1000),
    -- null reads as LITERAL
    reftype         varchar(20)
);

create table if not exists domainreference (
    -- the referencing element
    parent_id       integer       not null references domainelement (id),
    elementpath     varchar(1000) not null,
    collection_id   integer       not null references domaintypecollection (id)
);

create table if not exists category (
    id              integer       not null primary key,
    name            varchar(255)  not null,
    description     varchar(1000),
    active          smallint      default 1 not null,
    accesscontrol   smallint      default 0 not null
);

create table if not exists domainelement_category (
    domainelements_id integer     not null references domainelement (id),
    categories_id   integer       not null references category (id),
    primary key (domainelements_id, categories_id)
);

-- diagnostics, written by the runtime

create table if not exists diagnostic_runtime_info (
    instance_id     varchar(100)  not null primary key,
    instance_name   varchar(255),
    host_ip         varchar(100),
    process_id      varchar(50),
    virtual_cpu_count integer,
    start_timestamp timestamp,
    last_heartbeat  timestamp,
    runtime_version varchar(100)
);

create table if not exists diagnostic_runtime_metric (
    id              bigint        not null primary key,
    instance_id     varchar(100),
    timestamp       timestamp,
    cpu_process_load double precision,
    cpu_system_load double precision,
    system_load_average double precision,
    heap_used_bytes bigint,
    heap_max_bytes  bigint,
    non_heap_used_bytes bigint,
    mem_pool_eden_bytes bigint,
    mem_pool_survivor_bytes bigint,
    mem_pool_old_gen_bytes bigint,
    mem_pool_metaspace_bytes bigint,
    committed_virtual_memory_bytes bigint,
    system_free_memory_bytes bigint,
    system_total_memory_bytes bigint,
    thread_count    integer,
    peak_thread_count integer,
    daemon_thread_count integer,
    gc_young_count  bigint,
    gc_young_time_ms bigint,
    gc_old_count    bigint,
    gc_old_time_ms  bigint,
    jvm_uptime_ms   bigint
);

create table if not exists diagnostic_call_stack_report (
    id              bigint        not null primary key,
    element_name    varchar(255),
    element_type    varchar(50),
    create_date     timestamp,
    instance_id     varchar(100),
    total_duration_nanos bigint,
    summary_json    varchar
);

create table if not exists diagnostic_thread_state_snapshot (
    id              bigint        not null primary key,
    instance_id     varchar(100),
    create_date     timestamp,
    threads_json    varchar
);

-- hi/lo: each value v gives the ids 50v .. 50v+49
create sequence if not exists seq_diagnostic_runtime_metric start with 1 increment by 1;
create sequence if not exists seq_diagnostic_call_stack_report start with 1 increment by 1;
create sequence if not exists seq_diagnostic_thread_state_snapshot start with 1 increment by 1;

create index if not exists ix_pe_pid on parameterentry (parameter_id);
create index if not exists ix_pl_pid_in on parameterlevel (parameter_id_in);
create index if not exists ix_pl_pid_out on parameterlevel (parameter_id_out);
create index if not exists ix_param_name on parameter (name);
create index if not exists ix_function_name on hyp_function (name);
create index if not exists ix_de_profile on domainelement (profile_code);

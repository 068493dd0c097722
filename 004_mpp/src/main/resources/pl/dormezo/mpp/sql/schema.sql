-- The tables of 004_mpp's own entities (pl.dormezo.mpp.domain). One script for H2 and PostgreSQL.
--
-- * Names are unquoted, as in the runtime's schema.
-- * The runtime reads none of these, so flags are boolean.
-- * Every statement is re-runnable (IF NOT EXISTS).

create table if not exists domainprofile (
    -- upper case, like the runtime's profile_code columns
    code            varchar(100)  not null primary key,
    description     varchar(1000)
);

create table if not exists profileconfiguration (
    profile_code    varchar(100)  not null primary key references domainprofile (code),
    -- a tag (category) name
    default_tag     varchar(255),
    autotag_parameters boolean    default false not null,
    autotag_functions boolean     default false not null,
    autotag_flows   boolean       default false not null,
    filter_parameters boolean     default false not null,
    filter_functions boolean      default false not null,
    filter_flows    boolean       default false not null
);

-- Context (sandbox) types of a profile and their attributes: the model a profile's context.def
-- holds. The runtime reads them only from snapshots, never from these tables.

create table if not exists contexttype (
    id              integer       not null primary key,
    -- upper case, like the runtime's profile_code columns
    profile_code    varchar(100)  not null,
    code            varchar(255)  not null,
    description     varchar(1000)
);

create table if not exists contextattribute (
    id              integer       not null primary key,
    type_id         integer       not null references contexttype (id),
    code            varchar(255)  not null,
    -- a simple type (string, integer, number, boolean, date, ...), or null when value_type_id is set
    value_type      varchar(50),
    -- the context type the attribute holds
    value_type_id   integer       references contexttype (id),
    multiple        boolean       default false not null
);

-- The message a work session (the runtime's worksession) was published or rejected with.
create table if not exists worksession_message (
    worksession_id  integer       not null primary key,
    message         varchar(4000)
);

-- Ids of the rows 004 adds to the runtime's tables (worksession, worksessionelement).
create sequence if not exists mpp_id_seq start with 1 increment by 1;

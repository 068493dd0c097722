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

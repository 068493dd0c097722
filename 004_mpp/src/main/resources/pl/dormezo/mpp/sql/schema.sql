-- The tables of 004_mpp's own entities (pl.dormezo.mpp.domain). One script for H2 and PostgreSQL.
--
-- * Names are unquoted, as in the runtime's schema.
-- * Flags are smallint 0/1, as in the runtime's schema.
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
    autotag_parameters smallint   default 0 not null,
    autotag_functions smallint    default 0 not null,
    autotag_flows   smallint      default 0 not null,
    filter_parameters smallint    default 0 not null,
    filter_functions smallint     default 0 not null,
    filter_flows    smallint      default 0 not null
);

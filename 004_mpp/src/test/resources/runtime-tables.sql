-- The columns of the runtime's tables that DomainProfileDao.countUsages reads; skipped where the
-- runtime's own schema already made them.
create table if not exists region (id integer not null primary key, code varchar(100) not null, profile_code varchar(100), archive smallint default 0 not null);
create table if not exists domaintype (id integer not null primary key, code varchar(255) not null, profile_code varchar(100), archive smallint default 0 not null);
create table if not exists domainelement (id integer not null primary key, code varchar(255) not null, profile_code varchar(100), archive smallint default 0 not null);

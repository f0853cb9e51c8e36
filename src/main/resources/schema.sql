-- Tables of the platform database that the module's SQL reads and writes.
create table if not exists t_pur_comparentry_a (
    fid bigint primary key,
    fprentryid varchar(36) default ' ',
    fsumcontractqty decimal(23, 10) default 0,
    fsumcontractbasicqty decimal(23, 10) default 0
);
create table if not exists t_bd_operatorgroup (
    fid bigint primary key,
    fenable char(1) default '1'
);

-- The management centre's (MC) tables that kd.bos.dc.mc.impl.LoginMCServiceDbImpl reads (mc.type unset), with the columns it selects; for MariaDB and PostgreSQL.
-- Its connection comes from the system properties mcdbdriver_ksql (driver class) and mcdburl_ksql (JDBC URL with user and password).
-- Ids are text: the account and tenant ids are bound as strings. fdbtype: 0 Oracle, 2 MySQL, any other PostgreSQL.

CREATE TABLE t_mc_tenants (
    fid VARCHAR(50) NOT NULL,
    ftenantid VARCHAR(50),
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fsecret VARCHAR(255),
    fexpiration VARCHAR(50),
    fislmbcsencode VARCHAR(10),
    PRIMARY KEY (fid)
);

CREATE TABLE t_mc_datacenter (
    fid VARCHAR(50) NOT NULL,
    ftenantid VARCHAR(50) NOT NULL,
    fnumber VARCHAR(50),
    fdefault VARCHAR(1),
    froutekey VARCHAR(50) DEFAULT '' NOT NULL,
    fdbtype INT,
    fdbip VARCHAR(100),
    fdbport VARCHAR(10),
    fdbinstance VARCHAR(100),
    fdbuser VARCHAR(100),
    fdbpassword VARCHAR(255),
    PRIMARY KEY (fid)
);

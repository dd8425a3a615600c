-- The table FileTransferDAOImpl stores, and the sequence its incrementer reads (Oracle; H2 in MODE=Oracle).
create table ft_trans_tb (
    trans_id integer primary key,
    label_id varchar(255),
    file_cnt integer,
    file_sz integer
);

create sequence ft_trans_seq;

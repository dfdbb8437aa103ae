-- The tables and columns that the inventory services' own SQL reads and writes, in their plainest form.
CREATE TABLE IF NOT EXISTS t_im_closeacctrecord (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_sbs_scmcapplevelparam (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fenable CHAR(1));
CREATE TABLE IF NOT EXISTS t_im_transdirbill (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_im_transinbill (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_im_invdbparam (fid BIGINT PRIMARY KEY, fkey VARCHAR(100), fvalue VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bd_materialinvinfo (fid BIGINT PRIMARY KEY, fmasterid BIGINT);
CREATE TABLE IF NOT EXISTS t_bas_billtype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bas_billtypeparameter (fformid VARCHAR(100), fbilltypeid BIGINT, fdata VARCHAR);
CREATE TABLE IF NOT EXISTS t_bd_biztype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fmasterid BIGINT,
    fstatus CHAR(1), fenable CHAR(1), fispreset BOOLEAN);
CREATE TABLE IF NOT EXISTS t_bd_biztype_l (fpkid VARCHAR(50) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255),
    fdescription VARCHAR(255));
-- Inventory bill entries with the material master id that InvBillMaterialUpgradeServiceImpl fills.
CREATE TABLE IF NOT EXISTS t_im_purinbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_saloutbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_transapplyentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_transdirbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_transinbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_transoutbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_adjustbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_adjustbillsubentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_assembbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_assembbillsubentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_disassembleentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_disassemblesubentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_initbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_invcountbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_locationtransentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_lotadjustentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_mdc_mftreqoutentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_mdc_mqbentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_mdc_ominbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_mdc_prblentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_mdcom_mqbentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_mdcopm_mqbentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_mreqbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_mreqoutbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_otherinbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_otheroutbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_productinbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_purrecbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_statusadjustentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_surplusbillentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_im_typeadjustentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterialmasterid BIGINT DEFAULT 0);

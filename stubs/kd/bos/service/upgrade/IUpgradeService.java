package kd.bos.service.upgrade;

/** Stand-in of the host platform's upgrade step, called before an upgrade's SQL runs. */
public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}

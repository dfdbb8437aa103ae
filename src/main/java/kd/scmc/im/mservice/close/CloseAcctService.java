/*
 * Declares daily account closing and reopening, either from a list of parameter maps or per
 * organisation from a map of dates. Each operation returns a result map.
 */
package kd.scmc.im.mservice.close;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CloseAcctService {

	/**
	 * <p>日结关账</p>
	 * 
	 * @param params
	 * @param checkKeys
	 * @param checkCurrentMon
	 */
	public Map<String,Object> closeDate(List<Map<String,Object>> params, Set<String> checkKeys, boolean checkCurrentMon);
	
	public Map<String,Object> unCloseDate(List<Map<String,Object>> params);
	
	public Map<String,Object> closeDateByOrg(Map<String,Object> dates);
	
	public Map<String,Object> unCloseDateByOrg(Map<String,Object> dates);
}

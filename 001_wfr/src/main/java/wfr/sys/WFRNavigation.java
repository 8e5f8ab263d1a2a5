package wfr.sys;

import java.sql.ResultSet;

public class WFRNavigation {
	private boolean first;
	private boolean next;
	private boolean prev;
	private boolean last;
	private static wfr.util.Logger logger = wfr.util.Logger.getLogger(WFRNavigation.class);
	public WFRNavigation(){
	}
	
	public WFRNavigation(ResultSet rs, WFRData wfrData) throws Exception{
		if (wfrData.hasData(rs) && !wfrData.isInInsert(rs)){
			setFirst(!(rs.isBeforeFirst() || rs.isFirst()));
			setNext(!(rs.isLast() || rs.isAfterLast()));
			if (hasNext()){
				try{
					//caso o sistema não seja forward only a linha está no mesmo estado, se for o estado não será alterado
					//e retornará false e next será false também
					boolean hasNext = rs.next();
					if (hasNext) rs.previous();
					if (hasNext() && !hasNext){
						rs.previous();
						setNext(false);
					}
				} catch (Exception e) {
					setNext(false);
					logger.error("SYSTEM", wfrData.getSystem().getCode(), e);
				}
			}
			setPrev(hasFirst());
			setLast(hasNext());
		}
	}
	public void setFirst(boolean first) {
		this.first = first;
	}
	public boolean hasPrev() {
		return prev;
	}
	public void setPrev(boolean prev) {
		this.prev = prev;
	}
	public void setLast(boolean last) {
		this.last = last;
	}
	public boolean hasFirst() {
		return first;
	}
	public boolean hasNext() {
		return next;
	}
	public boolean hasLast() {
		return last;
	}
	public void setNext(boolean next) {
		this.next = next;
	}
}

/*
 * Orders Message objects by ascending getTimestamp, comparing explicitly rather than by
 * subtraction; the constructor's store argument is ignored.
 */
package app.data;

import java.util.Comparator;

public class TimestampComparator implements Comparator
{
	public TimestampComparator(MessageStore store) {}

	@Override
	public int compare(Object lhs, Object rhs)
	{
		Message m1 = (Message) lhs;
		Message m2 = (Message) rhs;
		
		long ts1 = m1.getTimestamp();
		long ts2 = m2.getTimestamp();
		
		return ts1<ts2?-1:ts1>ts2?1:0;
	}
}

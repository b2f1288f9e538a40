/*
 * Callback interfaces with no return value, taking none, one or two arguments.
 */
package jp.co.landeto.app.sns;

public class Delegate{
	public interface I1<T1>{
		public void invoke(T1 data1);
	}
	public interface I2<T1,T2>{
		public void invoke(T1 data1,T2 data2);
	}
	public interface Simple{
		public void invoke();
	}
}

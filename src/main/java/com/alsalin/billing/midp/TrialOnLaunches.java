/*
 * Decides whether a MIDlet may keep running, using either an activation record or a launch counter
 * held in record stores. checkOnLaunchesBilling saves the MIDlet, then checkExpire looks for a
 * non-empty "ACTIVE_RECORD" store: with one, a one-time-download billing description admits the
 * app at once and any other type asks the server. Without one, expirationOnLaunches counts
 * launches and, at the limit, displayMessage shows a form on a new thread and blocks until
 * commandAction notifies the shared lock. If the user chose OK and the server answers 'Y', the
 * activation record and subscriber id are stored.
 */
package com.alsalin.billing.midp;

import com.brabetix.billing.midp.MasUrl;
import com.brabetix.billing.midp.Util;
import com.alsalin.common.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class TrialOnLaunches implements Runnable, CommandListener {
	/**记录存储器名字*/
	static String _recordStoreName = "MASAPPEXP";
	
	/**
	 * Set by checkOnLaunchesBilling and used by run and commandAction, so it must be assigned
	 * before any message is displayed.
	 */
	static MIDlet _m;
	
	/**对MasUrl.IS_ACTIVE的引用*/
	static int IS_ACTIVE = MasUrl.IS_ACTIVE;
	
	/**计费点描述，对MasUrl.BILLING_DESC的引用*/
	static String BILLING_DESC = MasUrl.BILLING_DESC;
	
	/**服务器返回的订户标识*/
	static String SUB_RECORD = "";
	
	/**用户是否选择了确定*/
	static boolean isOK = false;
	
	/**lock used to wait until the user answers the displayed message*/
    static Object m_threadLocker = new Object();

    static Thread m_Thread;

    /**
     * Form title read by run on the display thread.
     */
    static String _name;

    /**
     * Form body text read by run on the display thread.
     */
    static String _mesg;

    static String _rmsg;

	/**
	 * 计费描述解析，格式: 类型#价格%数量
	 * @param str 计费描述
	 * @return {数量, 价格, 类型}
	 */
	private static String[] parserActiveBillingDesc(String str){
		// Defaults are returned unchanged when '%' is absent; price and type are kept only when
		// '#' comes before '%'. Example: "TIME_OVERSTEP#2.0%5" gives {"5", "2.0",
		// "TIME_OVERSTEP"}.
		String[] desc = {"0","0.0","NONE"};
		
		int charPosition = str.indexOf("%");
		int doublePosition = str.indexOf("#");
		if (-1 < charPosition) {
			desc[0] = str.substring(charPosition + 1).trim();
			if (-1 < doublePosition && charPosition > doublePosition) {
				desc[1] = str.substring(doublePosition + 1, charPosition);
				desc[2] = str.substring(0, doublePosition);
			}
		}
		return desc;
	}
	
	/**
	 * 返回计费规则描述
	 */
	private static String getActiveBillingDesc(){
		String[] desc = parserActiveBillingDesc(BILLING_DESC);
		// The count desc[0] is shown only for the two overstep types, and any unknown type gets
		// the generic text.
		if (desc[2].equals("ONE_TIME_DOWNLOAD")) {
			return "一次性付费" + desc[1] + "元，任意使用！";
		} else if(desc[2].equals("SUBSCRIPTION")) {
			return "当月使用当月收费" + desc[1] + "元，不使用不收费！";
		} else if(desc[2].equals("TIME_OVERSTEP")) {
			return "使用超过" + desc[0] + "次收费" + desc[1] + "元，不使用不收费！";
		} else if(desc[2].equals("DAY_OVERSTEP")) {
			return "使用超过" + desc[0] + "天收费" + desc[1] + "元！";
		} else {
			return "激活付费！";
		}
	}
	
	/**
	 * 创建激活记录
	 */
	private static void createActiveRecord(String str) {
        try {
            ByteArrayOutputStream counterOutputStream = new ByteArrayOutputStream(4);
            DataOutputStream outputStream = new DataOutputStream(counterOutputStream);
            // The store is created if absent; a non-empty store is what checkExpire treats as
            // activated.
            RecordStore activeRecord = RecordStore.openRecordStore("ACTIVE_RECORD", true);
            outputStream.writeChars(str);            
            // Exceptions are swallowed, so the caller cannot tell whether the record was written.
            Util.createSpecialRecord(counterOutputStream, outputStream, activeRecord, false, 0);
        } catch (Exception e) {

        }
    }

	/**
	 * 向服务器查询激活状态
	 * @return boolean 服务器返回'Y'时为true
	 */
	private static boolean isActiveExpired() {
		InputStream inputStream = null;
		HttpConnection conn = null;
		byte[] networkBuff = new byte[100];		
		try {
			// The third argument asks for timeouts, so a silent server ends the request with an
			// exception.
			conn = (HttpConnection)(Connector.open(MasUrl.MAS_ACTIVERUN_URL, Connector.READ, true));
			conn.setRequestMethod(HttpConnection.GET);
			if(Constants.OTA_IP != null && Constants.OTA_IP.length() > 0){
				conn.setRequestProperty("X-Online-Host", Constants.OTA_IP);
			}
			inputStream = ((InputConnection)conn).openInputStream();	
			// Only the first byte is inspected; if nothing is read it stays zero and the method
			// returns false.
			inputStream.read(networkBuff);
			// The subscriber id is saved whatever the reply, before the 'Y'/'N' check.
			SUB_RECORD = conn.getHeaderField("OTA-SUBSCRIBER-ID");
			switch ((char)networkBuff[0]) {
				case 'Y':
					return true;
				case 'N':
					return false;
			}			
		} catch (Exception e) {
			return false;
		} finally {
			Util.closeInputStream(inputStream);
			Util.closeConnection(conn);
		}
		// Any other first byte denies activation; the finally block closes stream and connection
		// on every return.
		return false;
	}
	
	public void commandAction(Command command, Displayable displayable) {       
        // Any non-OK command, including the single exit command, ends the MIDlet; both paths still
        // wake the waiting caller.
        if(command.getCommandType() == Command.OK) {
        	isOK = true;            
        } else {
            _m.notifyDestroyed();
        }
        synchronized(m_threadLocker) {
        	m_threadLocker.notifyAll();            
        }
    }	
	
	public void run(){
        Form form = new Form(_name);
        form.append(_mesg);
        if(TrialOnLaunches.IS_ACTIVE == 1) {
            form.addCommand(new Command("确定", Command.OK, 1));
            form.addCommand(new Command("取消", Command.CANCEL, 2));
        } else {
            form.addCommand(new Command("好的", Command.EXIT, 7));
        }
        // A fresh listener instance works because all the state it touches is static.
        form.setCommandListener(new TrialOnLaunches());
        Display.getDisplay(_m).setCurrent(form);
    }
	
	/**
	 * 显示消息，并等待用户响应
	 * @param msgTitle 消息标题
	 * @param str 需要显示的消息
	 */
	public static void displayMessage(String msgTitle, String str) {
		// Assigned before the thread starts because run reads them.
		_name = msgTitle;
		_mesg = str;
		m_Thread = new Thread(new TrialOnLaunches());
        m_Thread.start();
        try {
            synchronized(m_threadLocker) {
            	// Returns when commandAction calls notifyAll; an interrupt also ends the wait
            	// silently.
            	m_threadLocker.wait();
            }
        } catch (InterruptedException ie) {

        }
	}
	
	/**
	 * 累加启动次数，超出允许次数时显示提示
	 * @param recordStore 记录存储器
	 * @return boolean 未超出允许次数时为true
	 */
	public static boolean isExpired(RecordStore recordStore){
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
		DataOutputStream outPut = new DataOutputStream(baos);
		try {
			// the counter is the most recently added record
			int recID = recordStore.getNextRecordID() - 1;
			byte[] recData = recordStore.getRecord(recID);
			ByteArrayInputStream byteInput = new ByteArrayInputStream(recData);
			DataInputStream inputData = new DataInputStream(byteInput);
			int counter = inputData.readInt();
			// With a limit of 3: launches store 1, 2, 3 and are allowed, and the fourth reads 3
			// and is refused.
			if(counter >= MasUrl.MAS_EXPIRATION_LAUNCHES){
				// Closed before the blocking dialog; the user's answer is not returned here but
				// kept in isOK.
				recordStore.closeRecordStore();
				if (IS_ACTIVE == 1) {
					displayMessage("激活提示","本应用目前仍是试用版，已经超出了允许使用的次数，请您激活此应用成正式版（"+getActiveBillingDesc()+"），谢谢！");
				} else {
					displayMessage("过期提示","本应用目前仍是试用版，已经超出了允许使用的次数，请您登录百宝箱平台重新下载，谢谢！");
				}
				return false;            	
            }else{
            	outPut.writeInt(counter + 1);
            	byte[] bytes  = baos.toByteArray();
        		// Adding before deleting keeps the new counter at the highest id, and a failed add
        		// leaves the old record in place.
        		recordStore.addRecord(bytes, 0, bytes.length);
        		recordStore.deleteRecord(recID);
        		recordStore.closeRecordStore();
            	return true;
            }
		} catch (InvalidRecordIDException e1) {
			try {
				outPut.writeInt(1);
				byte[] bytes = baos.toByteArray();
				recordStore.addRecord(bytes, 0, bytes.length);
			} catch (Exception e2) {							
			}
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
				
			}
			return true;
		} catch (Exception e3) {
			// Any other error closes the store and refuses the launch.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
				
			}
			return false;
		}
	}
	
	/**
	 * 启动次数是否仍在允许范围内
	 * @return boolean 未超出允许次数时为true
	 */
	public static boolean expirationOnLaunches(){
		RecordStore recordStore = null;
		try {
			// A missing store is created and passed to isExpired, which then takes its
			// first-launch path.
			recordStore = RecordStore.openRecordStore(_recordStoreName, false);
			return isExpired(recordStore);
		} catch (RecordStoreNotFoundException e) {
			try {
				recordStore = RecordStore.openRecordStore(_recordStoreName, true);
				return isExpired(recordStore);
			} catch (Exception e2) {
				return false;
			}
		} catch (Exception e1) {
			return false;
		}
	}
	
	/**
	 * 是否允许继续使用
	 * @return boolean 允许继续使用时为true
	 */
	private static boolean checkExpire(){
		RecordStore activeRecord = null;
		try {
			activeRecord = RecordStore.openRecordStore("ACTIVE_RECORD", false);
			// An existing but empty store is treated like a missing one by throwing the not-found
			// exception.
			if (activeRecord != null && activeRecord.getNumRecords() > 0){
				String[] desc = parserActiveBillingDesc(BILLING_DESC);
				if (desc[2].equals("ONE_TIME_DOWNLOAD")) {
					return true;
				}			
				// For every other billing type the server is asked on each launch.
				return isActiveExpired();
			} else {
				throw new RecordStoreNotFoundException();
			}
		} catch (RecordStoreNotFoundException e) {	
			activeRecord = null;
			return expirationOnLaunches();
		} catch (Exception e) {
			activeRecord = null;			
			return false;
		}
	}	
	
	/**
	 * 检查是否需要计费
	 * @param mid
	 * @return boolean
	 */
	public static boolean checkOnLaunchesBilling(MIDlet mid) {
		_m = mid;
		if (checkExpire()) {
			return true;
		} 
		// isOK is true only after the user pressed OK in the expiry dialog; the short-circuit
		// means the server is queried only then.
		if (isOK && isActiveExpired()){
			createActiveRecord("");
			// Uses the subscriber id captured by the query just made.
			Util.createRecord(SUB_RECORD);
			return true;
		}		
		return false;
	}
}

/*
 * Provides billing helpers. One saves a subscriber id in the "SUB_RECORD" store: the id is written
 * as UTF into an in-memory stream, and the bytes are added whole as a record. The others close a
 * stream or HTTP connection and ignore null and any error.
 */
package com.brabetix.billing.midp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class Util {

    /**
     * 把输出流中的数据作为一条新记录写入记录存储器并关闭它
     * (replace 和 recordId 未使用：调用者都传入 false, 0)
     */
    public static void createSpecialRecord(ByteArrayOutputStream bytesOutput, DataOutputStream dataOutput,
            RecordStore recordStore, boolean replace, int recordId) throws Exception {
        // Flushing first makes sure every byte written through dataOutput is in bytesOutput before
        // it is copied.
        dataOutput.flush();
        byte[] bytes = bytesOutput.toByteArray();
        // addRecord appends, so each call adds a further record; the tests read record 1.
        recordStore.addRecord(bytes, 0, bytes.length);
        dataOutput.close();
        recordStore.closeRecordStore();
    }

    /**
     * 保存服务器返回的订户标识
     */
    public static void createRecord(String subscriberId) {
        try {
            ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(bytesOutput);
            dataOutput.writeUTF(subscriberId);
            // Opening with create true makes the store on first use; any failure, such as a null
            // id, is dropped.
            createSpecialRecord(bytesOutput, dataOutput, RecordStore.openRecordStore("SUB_RECORD", true), false, 0);
        } catch (Exception e) {

        }
    }

    public static void closeInputStream(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {

        }
    }

    public static void closeConnection(HttpConnection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {

        }
    }
}

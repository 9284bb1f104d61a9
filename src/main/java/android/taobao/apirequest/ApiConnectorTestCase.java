/*
 * Instrumentation tests that run ApiConnector.syncConnect against live URLs and check the returned
 * ApiResult: its success flag, its byte count, or result code 416. Each test builds its own
 * ApiConnector, in most cases with an ApiProperty carrying redirect, priority or start-position
 * settings, and makes one blocking request. Results therefore depend on the network and on the
 * remote files keeping their sizes.
 */
package android.taobao.apirequest;

import android.taobao.util.TaoLog;
import android.test.InstrumentationTestCase;

public class ApiConnectorTestCase extends InstrumentationTestCase{

    @Override
    protected void setUp() throws Exception {
	super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
	super.tearDown();
    }


    /**
     * A null property leaves the connector at its defaults. The image must arrive as exactly 41557
     * bytes, and missing data fails the test.
     */
    public void testSyncConnectDefaultProperty(){
        TaoLog.Logv("TaoSdk.StartUT","ApiConnector::syscConnect 下载图片，判断是否成功 ");
        ApiConnector c = new ApiConnector("http://img.alimama.cn/adbrand/adboard/picture/2012-05-02/135942150001120502161248.jpg",null);
        ApiResult result = c.syncConnect();
        assertTrue(result.isSuccess());
        if(result.bytedata != null){
            assertTrue(result.bytedata.length == 41557);
        }
        else{
            assertTrue(false);	
        }
    }
    
    /**
     * Same image with redirects disabled and priority 2, so the same length is expected only when
     * the URL answers without a redirect.
     */
    public void testSyncConnect1(){
        TaoLog.Logv("TaoSdk.StartUT","ApiConnector::syscConnect 设置属性接口 下载图片，判断是否成功 ");
        ApiProperty p = new ApiProperty();
        p.setFollowRedirects(false);
	p.setPriority(2);
        ApiConnector c = new ApiConnector("http://img.alimama.cn/adbrand/adboard/picture/2012-05-02/135942150001120502161248.jpg",p);
        ApiResult result = c.syncConnect();
        assertTrue(result.isSuccess());
        if(result.bytedata != null){
            assertTrue(result.bytedata.length == 41557);
        }
        else{
            assertTrue(false);	
        }
    }
    
    public void testSyncConnect2(){
    }
    

    /**
     * The assertions treat position as a starting byte offset: skipping 1000 bytes of a
     * 562963-byte file leaves 561963 bytes, written here as 561964 - 1.
     */
    public void testRange(){
	ApiProperty p = new ApiProperty();
	p.setPosition(1000);
	p.setPriority(2);
        ApiConnector c = new ApiConnector("http://img01.taobaocdn.com/poster/i1/T1gcfdXadqXXXXXXXX.apk",p);
        ApiResult result = c.syncConnect();
        assertTrue(result.isSuccess());
        if(result.bytedata != null){
            assertTrue(result.bytedata.length == (561964 - 1));
        }
        else{
            assertTrue(false);	
        }
    }

    /**
     * 562963 equals the file length implied by testRange, so the first requested byte lies past
     * the end and HTTP 416 (range not satisfiable) is expected.
     */
    public void testRange2(){
	TaoLog.Logv("TaoSdk.StartUT","Range 测试在Range以外的情况-Taobao");	
	ApiProperty p = new ApiProperty();
	p.setPosition(562963);
	p.setPriority(2);
        ApiConnector c = new ApiConnector("http://img01.taobaocdn.com/poster/i1/T1gcfdXadqXXXXXXXX.apk",p);
        ApiResult result = c.syncConnect();
        assertTrue(result.resultCode == 416);
    }
    
    /**
     * An offset far past the end, 964000, must also give 416.
     */
    public void testRange3(){
	ApiProperty p = new ApiProperty();
	p.setPosition(964000);
	p.setPriority(2);
        ApiConnector c = new ApiConnector("http://img01.taobaocdn.com/poster/i1/T1gcfdXadqXXXXXXXX.apk",p);
        ApiResult result = c.syncConnect();
        assertTrue(result.resultCode == 416);
    }
    
    /**
     * Same check against a second host. The logged length helps diagnose a response that is not
     * 416.
     */
    public void testRange4(){
	TaoLog.Logv("TaoSdk.StartUT","Range 测试在Range以外的情况-非Taobao");	
	ApiProperty p = new ApiProperty();
	p.setPosition(89990);
	p.setPriority(2);
        ApiConnector c = new ApiConnector("http://imgcache.qq.com/vipstyle/go_v2/pic/hotel_qianggou.jpg",p);
        ApiResult result = c.syncConnect();
        if(result.bytedata != null)
        TaoLog.Logv("TaoSdk.StartUT","data len: "+result.bytedata.length);
        assertTrue(result.resultCode == 416);
    }
    
    /**
     * One byte past the offset used in testRange6, so this probes the exact end of the file.
     */
    public void testRange5(){
	TaoLog.Logv("TaoSdk.StartUT","Range 测试在Range以外的情况-非Taobao");	
	ApiProperty p = new ApiProperty();
	p.setPosition(88990);
	p.setPriority(2);
        ApiConnector c = new ApiConnector("http://imgcache.qq.com/vipstyle/go_v2/pic/hotel_qianggou.jpg",p);
        ApiResult result = c.syncConnect();
        if(result.bytedata != null)
        TaoLog.Logv("TaoSdk.StartUT","data len: "+result.bytedata.length);
        assertTrue(result.resultCode == 416);
    }
    
    /**
     * 88989 must return exactly one byte while 88990 gives 416, which pins this image at 88990
     * bytes.
     */
    public void testRange6(){
	TaoLog.Logv("TaoSdk.StartUT","Range 测试在Range以外的情况-非Taobao");	
	ApiProperty p = new ApiProperty();
	p.setPosition(88989);
	p.setPriority(2);
        ApiConnector c = new ApiConnector("http://imgcache.qq.com/vipstyle/go_v2/pic/hotel_qianggou.jpg",p);
        ApiResult result = c.syncConnect();
        if(result.bytedata != null)
        TaoLog.Logv("TaoSdk.StartUT","data len: "+result.bytedata.length);
        assertTrue(result.isSuccess());
        if(result.bytedata != null)
        assertTrue(result.bytedata.length == 1);
    }
    
}

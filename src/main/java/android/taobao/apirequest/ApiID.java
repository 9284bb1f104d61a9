/*
 * Pairs a pending Future with the ApiConnector that runs its request.
 */
package android.taobao.apirequest;

import java.util.concurrent.Future;

public class ApiID {
    Future f;
    ApiConnector c ;

    ApiID(Future f , ApiConnector c){
            this.f = f;
            this.c = c;
    }

}

// Stand-in for afinal's net.tsz.afinal.http.AjaxCallBack (afinal is served by no registry).
package net.tsz.afinal.http;

/** FinalHttp请求的回调，onSuccess在主线程上收到返回的内容 */
public abstract class AjaxCallBack<T> {
	public void onSuccess(T t) {
	}
}

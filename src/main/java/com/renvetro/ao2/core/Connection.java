package com.renvetro.ao2.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  基本的なConnectionクラス
 */
public abstract class Connection {
	
	/**
	 * チャンネルを閉じる
	 * @throws IOException
	 */
	public abstract void close() throws IOException;

	/**
	 * 入力用のInputStreamを取得する
	 * @throws IOException
	 */
	public abstract InputStream getInputStream() throws IOException;

	/**
	 *　出力用のOutputStreamを取得する
	 * @throws IOException
	 */
	public abstract OutputStream getOutputStream() throws IOException;
}

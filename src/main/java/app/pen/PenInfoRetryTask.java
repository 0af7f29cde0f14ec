/*
 * Runnable that asks the pen for its info until manager.gotNewSession turns true. It sends a
 * request, then sleeps one second, ignoring interrupts.
 */
package app.pen;

import com.rallavio.lib.log.LOG;

final class PenInfoRetryTask
	implements Runnable
{
	final PenManager manager;

	PenInfoRetryTask(PenManager paramPenManager)
	{
		manager = paramPenManager;
	}

	@Override
	public final void run()
	{
		int nCount = 0;
		while(!manager.gotNewSession)
		{
			int nRetry = nCount;
			nCount++;
			LOG.d("PenManager", "PGSDK:CMD:PEN_INFO:DEBUG - penGetPenInfo() retry : " + nRetry);
			PenManager.penInterface.penPenInfoReq();
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException localInterruptedException)
			{}
			// The loop stops after 10 requests, about ten seconds, even if no session has arrived.
			if(nCount == 10)
			{
				break;
			}
		}
		LOG.d("PenManager", "PGSDK:CMD:PEN_INFO:DEBUG - Got PenInfo!!!");
	}
}

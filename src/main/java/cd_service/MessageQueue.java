/*
 * Runs an endless loop that sends queued requests one at a time, oldest first, through
 * NetworkClient, once startThread has launched it on its own thread. Each Element's type picks the
 * call made. The head is removed only after success or after error code 400 or 402; any other
 * failure leaves it at the head to be tried again. With an empty queue the loop sleeps 100 ms
 * between checks.
 */
package cd_service;

import java.util.Vector;

public class MessageQueue
	implements Runnable
{
	public NetworkThread handler;
	Thread processor;
	Vector queue = new Vector();

	public void startThread()
	{
		processor = new Thread(this);
		try
		{
			processor.start();
			processor = null;
		}
		catch (Exception e)
		{
		}
	}

	public void run()
	{
		String messageText = "";
		while (true)
		{
			try
			{
				// The head is only peeked here, so a failed or throwing send leaves it in place
				// for the next pass.
				if (queue.size() > 0)
				{
					Element elem = (Element) queue.elementAt(0);
					// Starts true, so a join, whose send result is not checked, and any unknown
					// type count as sent and are dropped.
					boolean result = true;
					switch (elem.type)
					{
					case Element.TYPE_DELETE:
						result =
							NetworkClient.sendDelete(
								(String) elem.payload,
								elem.extra);
						if (result)
						{
							String ids = (String) elem.payload;
							// The payload is a comma-separated id list; "5,9" has one comma, so
							// the loop reads segments 0 and 1, giving ids 5 and 9.
							int count = StringUtil.countOccurrences(ids, ",");
							boolean changed = false;
							for (int i = 0; i <= count; i++)
							{
								long id =
									Long.parseLong(StringUtil.segmentAt(ids, ",", i));
								// removeRecord sits before || so it runs for every id even after
								// changed has turned true.
								changed = ChatEngine.removeRecord(id) || changed;
							}
							if (changed)
								CDService.app.rewriteStore(
									"MSG_STORE",
									ChatEngine.recentRecords);
							// the folder shown is read again once the server has the deletion
							if (CDService.mainScreen.screenMode == 9)
								CDService.mainScreen.act(MenuCanvas.A_REFRESH);
						}
						break;
					case Element.TYPE_MAIL:
						Thread.sleep(1000);
						CDService.showAlertWithTimeout(
							"",
							CDService.lookupText("SENDING"),
							null,
							1000);
						result =
							NetworkClient.sendMail((Draft) elem.payload);
						// only a message kept in sent (flag 1) adds to the sent folder
						if (result && (((Draft) elem.payload).flags & 1) != 0)
						{
							ChatEngine.findFolderByType(FolderEntry.KIND_SENT).totalCount += 1L;
						}
						break;
					case Element.TYPE_STATUS:
						result =
							NetworkClient.sendStatus((int) elem.action, elem.extra);
						break;
					case Element.TYPE_INFO:
						result =
							NetworkClient.fetchInfo(elem.extra, (ServerResponse) elem.payload);
						break;
					case Element.TYPE_CHAT_LINE:
						result =
							NetworkClient.sendChatLine(
								elem.code,
								elem.text,
								elem.name,
								elem.extra);
						break;
					case Element.TYPE_JOIN:
						NetworkClient.sendJoin(
							((Group) elem.payload).id,
							elem.extra,
							((Group) elem.payload).name);
						break;
					}
					if (result)
					{
						// Remove message and continue processing
						queue.removeElementAt(0);
						if ((elem.type == Element.TYPE_MAIL)
							&& (CDService.mainScreen.screenMode == 20))
							CDService.mainScreen.restoreState();
					}
					else
					{
						// Sending failed
						CDService.showAlert(
							CDService.lookupText("ERROR"),
							ChatEngine.errorMessage,
							null);
						// Code 400 saves the payload as a draft and drops it, and 402 just drops
						// it, both resetting the code first. Other failures keep the element, and
						// a mail waits two minutes before its retry.
						switch (ChatEngine.errorCode)
						{
						case 400:
							ChatEngine.errorCode = 0;
							try
							{
								CDService.app.saveDraft((Draft) elem.payload, -1);
							}
							catch (Exception e)
							{
							}
							queue.removeElementAt(0);
							break;
						case 402:
							ChatEngine.errorCode = 0;
							queue.removeElementAt(0);
							break;
						default:
							if (elem.type == Element.TYPE_MAIL) Thread.sleep(120000);
						}
					}
				}
				else Thread.sleep(100);
			}
			catch (Exception e00)
			{
				e00.printStackTrace();
				System.out.println(e00.getMessage());
			}
		}
	}
}

package de.drariren.updater.client.testing;

import de.drariren.updater.client.Updater;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The client in a process of its own, with a user who answers its dialogs: the system property
 * "answers" holds one entry a dialog, separated by ";", each the entries of Dialogs.answer
 * separated by "|". Prints what each dialog said and what the started application recorded.
 */
public final class ClientProcess
{
	private ClientProcess()
	{
	}

	public static void main(String[] args) throws Exception
	{
		// a dialog that no answer closes ends the run after a minute
		new Timer(true).schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				System.exit(1);
			}
		}, 60_000);
		List<CompletableFuture<String>> dialogs = new ArrayList<>();
		for (String dialog : System.getProperty("answers").split(";"))
		{
			if (!dialog.isEmpty())
			{
				dialogs.add(Dialogs.answer(dialog.split("\\|")));
			}
		}
		// the client, or the program that the system property "program" names
		Class.forName(System.getProperty("program", Updater.class.getName())).getMethod("main", String[].class).invoke(null, (Object)args);
		for (CompletableFuture<String> dialog : dialogs)
		{
			String text = dialog.completeOnTimeout("not shown", 5, TimeUnit.SECONDS).join();
			System.out.println("Dialog: " + text.replace('\n', ' '));
		}
		System.out.println("sample.started=" + System.getProperty("sample.started"));
		System.exit(0);
	}
}

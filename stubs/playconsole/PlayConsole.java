// Part of the stand-ins for Google's services: reads play_console.txt, what the Play Console holds
// for the game (achievements, leaderboards, in-app products), for the Play Games server and the
// Play Store's billing service stand-ins.
package playconsole;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayConsole
{
	/**
	 * The ids of one kind ("achievement", "leaderboard", "product") in file order, each with its
	 * value ("" where the line has none).
	 */
	public static Map<String, String> get(String kind)
	{
		Map<String, String> items = new LinkedHashMap<>();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				PlayConsole.class.getResourceAsStream("/play_console.txt"), StandardCharsets.UTF_8)))
		{
			for (String line; (line = reader.readLine()) != null; )
			{
				String[] words = line.trim().split("\\s+");

				if (words.length >= 2 && words[0].equals(kind))
				{
					items.put(words[1], words.length > 2 ? words[2] : "");
				}
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("play_console.txt unreadable", e);
		}

		return items;
	}
}

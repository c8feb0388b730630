package unnamed;

/**
 * script-facing path finder on a grid of cell costs: ops 0 grid, 1 cell, 2 find, 3 stepX,
 * 4 stepY. find runs A* over 4-neighbour moves with the Manhattan distance as estimate; entering
 * a cell costs its cost, and a cost of 0 or less blocks it. Unknown ops do nothing.
 */
public class AStarOperation extends EngineBase
{
	// grid size
	private int width;
	private int height;

	// cell costs, row by row, null before grid
	private int[] costs = null;

	// cells of the last path, step 1 first, null when none
	private int[] path = null;

	// dispatch path finder command
	public void dispatch(int code, int version, ScriptInterpreter interp)
	{
		switch (code)
		{
		case 0:
		{
			// grid(width, height): all cells open
			width = interp.popInt();
			height = interp.popInt();
			costs = new int[width * height];
			for (int i = 0; i < costs.length; i++)
			{
				costs[i] = 1;
			}
			path = null;
			break;
		}
		case 1:
		{
			// cell(x, y, cost)
			int x = interp.popInt();
			int y = interp.popInt();
			int cost = interp.popInt();
			if (inside(x, y))
			{
				costs[y * width + x] = cost;
			}
			break;
		}
		case 2:
		{
			// find(fromX, fromY, toX, toY): push step count
			int fromX = interp.popInt();
			int fromY = interp.popInt();
			int toX = interp.popInt();
			int toY = interp.popInt();
			interp.pushInt(find(fromX, fromY, toX, toY));
			break;
		}
		case 3:
		case 4:
		{
			// stepX(i), stepY(i): -1 out of range
			int i = interp.popInt();
			int result = -1;
			if (path != null && i >= 1 && i <= path.length)
			{
				result = (code == 3) ? path[i - 1] % width : path[i - 1] / width;
			}
			interp.pushInt(result);
			break;
		}
		default:
			break;
		}
	}

	// drop grid and path
	public void reset()
	{
		costs = null;
		path = null;
		width = 0;
		height = 0;
	}

	// check that a cell is on the grid
	private boolean inside(int x, int y)
	{
		return costs != null && x >= 0 && y >= 0 && x < width && y < height;
	}

	// run A*, keep the path and return its step count, -1 when there is none
	private int find(int fromX, int fromY, int toX, int toY)
	{
		path = null;
		if (!inside(fromX, fromY) || !inside(toX, toY))
		{
			return -1;
		}
		int start = fromY * width + fromX;
		int goal = toY * width + toX;
		int n = costs.length;
		// cost so far, -1 when not reached
		int[] dist = new int[n];
		// previous cell on the best path
		int[] prev = new int[n];
		boolean[] closed = new boolean[n];
		// open cells
		int[] open = new int[n];
		int openCount = 0;
		for (int i = 0; i < n; i++)
		{
			dist[i] = -1;
		}
		dist[start] = 0;
		open[openCount++] = start;
		int[] dx = { 1, -1, 0, 0 };
		int[] dy = { 0, 0, 1, -1 };
		while (openCount > 0)
		{
			// take the open cell with the lowest cost plus estimate
			int best = 0;
			int bestF = 0;
			for (int i = 0; i < openCount; i++)
			{
				int c = open[i];
				int f = dist[c] + Math.abs(c % width - toX) + Math.abs(c / width - toY);
				if (i == 0 || f < bestF)
				{
					best = i;
					bestF = f;
				}
			}
			int cell = open[best];
			open[best] = open[--openCount];
			if (cell == goal)
			{
				// count steps and store them from the goal backwards
				int steps = 0;
				for (int c = goal; c != start; c = prev[c])
				{
					steps++;
				}
				path = new int[steps];
				for (int c = goal, i = steps - 1; c != start; c = prev[c], i--)
				{
					path[i] = c;
				}
				return steps;
			}
			closed[cell] = true;
			int cx = cell % width;
			int cy = cell / width;
			for (int k = 0; k < 4; k++)
			{
				int nx = cx + dx[k];
				int ny = cy + dy[k];
				if (!inside(nx, ny))
				{
					continue;
				}
				int next = ny * width + nx;
				if (closed[next] || costs[next] <= 0)
				{
					continue;
				}
				int d = dist[cell] + costs[next];
				if (dist[next] == -1)
				{
					// newly reached
					open[openCount++] = next;
				}
				else if (d >= dist[next])
				{
					continue;
				}
				dist[next] = d;
				prev[next] = cell;
			}
		}
		return -1;
	}
}

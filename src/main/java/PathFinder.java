/*
 * Finds a route on a grid with an A*-style search over eight neighbours, costing straight steps 10
 * and diagonal steps 14 and estimating with 10 times the Manhattan distance. All state is static:
 * initGrid must run first to size the closed-node grid, openList is the open set kept sorted by
 * getEnd(), and each findPath call clears both. A cell is walkable only when TileMap.flagLayer
 * holds -1 there.
 */
import java.util.Vector;

/** ****************************************************************************************** **/
/** ***************************************** 寻路类 **************************************** **/
/** ****************************************************************************************** **/

public final class PathFinder {
    private static Vector openList;
    private static Node[][] grid;
    private static Node currentNode;

    public static final void initGrid(short[][] levelGrid) {
        grid = new Node[levelGrid.length][levelGrid[0].length];
    }

    public static final void findPath(int sx, int sy, int gx, int gy, Vector path) {
        // Emptied first, so the caller's vector stays empty when start equals goal, the goal is
        // blocked, or no route exists.
        path.removeAllElements();
        Node targetNode, n, nn;
        int x, y;

        // 玩家处于同一位置
        if (sx == gx && sy == gy) {
            return;
        }

        if (!isWalkable(gx, gy)) {
            return;
        }

        openList.removeAllElements();

        for (int cx = 0; cx < grid.length; cx++) {
            for (int cy = 0; cy < grid[0].length; cy++) {
                // A null cell means not yet closed; clearing drops the previous search's nodes.
                grid[cx][cy] = null;
            }
        }

        // init starting node
        n = new Node(sx, sy, null);
        addSorted(n);

        while (!openList.isEmpty()) {
            currentNode = (Node) openList.firstElement();

            x = currentNode.x;
            y = currentNode.y;

            openList.removeElement(currentNode);
            grid[x][y] = currentNode;

            // The neighbour window is clamped to the grid, e.g. at x 0 it spans 0..1.
            int sxx = x > 1 ? x - 1 : 0;
            int syy = y > 1 ? y - 1 : 0;
            int exx = x < grid.length - 1 ? x + 1 : grid.length - 1;
            int eyy = y < grid[0].length - 1 ? y + 1 : grid[0].length - 1;

            for (int xx = sxx; xx <= exx; xx++) {
                for (int yy = syy; yy <= eyy; yy++) {
                    if (xx == x && yy == y) {
                        continue;
                    }

                    if (isWalkable(xx, yy)) {
                        // create new node with parent on the current node
                        nn = new Node(xx, yy, currentNode);
                        // Cost so far: from a node with start 10, a diagonal move gives 24 and a
                        // straight one 20.
                        nn.start = currentNode.start + (xx != x && yy != y ? 14 : 10);

                        // The search stops as soon as the goal appears as a neighbour, before it
                        // is taken from the open list.
                        if (gx == xx && gy == yy) {
                            // now there should be the path
                            targetNode = nn;
                            // Walking next links back and inserting at index 0 orders path from
                            // the start node to the goal, both included.
                            while (targetNode.next != null) {
                                path.insertElementAt(targetNode, 0);
                                targetNode = targetNode.next;
                            }
                            path.insertElementAt(targetNode, 0);
                            return;
                        }

                        if (grid[xx][yy] == null) {
                            Node t;
                            t = findNode(nn, openList);

                            nn.length = 10 * (Math.abs(gx - xx) + Math.abs(gy - yy));
                            // An already open cell is replaced only by a cheaper route, e.g. start
                            // 14 against 20.
                            if (t == null) {
                                addSorted(nn);
                            } else if (t.start > nn.start) {
                                openList.removeElement(t);
                                addSorted(nn);
                            }
                        }
                    }
                }
            }
        }
    }

    static {
        openList = new Vector();
    }

    /** add sorted (by FScore) to index i to the openList */
    private static void addSorted(Node node) {
        int size = openList.size();
        Node inNode;
        for (int i = 0; i < size; i++) {
            inNode = (Node) openList.elementAt(i);
            // Because of <=, a new node goes before existing nodes with an equal getEnd(), so it
            // is taken first among ties.
            if (node.getEnd() <= inNode.getEnd()) {
                openList.insertElementAt(node, i);
                return;
            }
        }
        openList.addElement(node);
    }

    private static Node findNode(Node fnode, Vector nodeListi) {
        int size = nodeListi.size();
        Node node;
        for (int i = 0; i < size; i++) {
            node = (Node) nodeListi.elementAt(i);
            if (fnode.x == node.x && fnode.y == node.y) {
                return node;
            }
        }
        return null;
    }

    public static final boolean isWalkable(int x, int y) {
        return TileMap.flagLayer[x][y] == -1;
    }

}

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

// Computer opponent. Scores its pieces to pick the one that acts, chooses a target
// for it, paths toward that target with an A*-style search and attacks once a slot
// can hit.
public final class AiController extends ActionState {
   public GamePiece currentTarget;              // target chosen for the current piece
   public Vector openList = new Vector(10);     // A* open set (per current piece)
   public Vector closedList = new Vector(10);   // A* closed set (per current piece)
   public int[] unitState;                      // per-piece routine state
   public int[] nextState;                      // per-piece state to resume after a move
   public int[] waitCount;                      // per-piece wait/commit counters
   public int[][] targetPos;                    // per-piece pending move [x,y]
   public int[] targetId;                       // per-piece pending piece id
   public Vector[] pathCells;                   // per-piece pending path (path nodes)
   public GamePiece[] unitsByIndex;             // per-piece unit reference (index = range index)
   public static final int[] unitCost = new int[]{2, 3, 3, 4, 22, 14, 20, 16};  // score bonus per piece kind
   public boolean isRunning = false;            // true while this team is actively taking its turn
   public int savedStates[][];                  // per-piece state snapshot, restored later

   // Allocates the per-piece arrays for up to 13 pieces and their path vectors.
   public AiController() {
      this.unitState = new int[13];
      this.nextState = new int[13];
      this.waitCount = new int[13];
      this.targetPos = new int[13][2];
      this.targetId = new int[13];
      this.pathCells = new Vector[13];
      this.unitsByIndex = new GamePiece[13];
      this.savedStates = new int[13][5];

      for(int i = 0; i < 13; ++i) {
         this.pathCells[i] = new Vector(5);
      }

   }

   // Binds to the unit range and memoizes the assigned unit references.
   public final void setup(int first, int count, byte team, byte needsRestore) {
      super.setup(first, count, team, needsRestore);
      this.resetState();
      this.loadUnits();
   }

   // Clears all per-piece routine state and plan vectors.
   public final void resetState() {
      for(int i = 0; i < 13; ++i) {
         this.pathCells[i].removeAllElements();
         this.unitsByIndex[i] = null;
         // Counts and snapshots start afresh; readLevel then sets what the behaviours need.
         this.waitCount[i] = 0;
         this.savedStates[i][0] = 0;
      }

      this.openList.removeAllElements();
      this.closedList.removeAllElements();
      System.gc();
   }

   // Memoizes the assigned unit references by range index.
   public final void loadUnits() {
      for(int i = 0; i < this.unitCount; ++i) {
         this.unitsByIndex[i] = this.game.pieces[this.firstUnit + i];
      }

   }

   // Returns the memoized range index for a unit reference.
   public final int indexOfUnit(GamePiece piece) {
      for(int i = 0; i < this.unitCount; ++i) {
         if (this.unitsByIndex[i] == piece) {
            return i;
         }
      }

      return -1;
   }

   // Snapshots a piece's current routine state unless a snapshot is already held.
   public final void saveState(int unitIndex) {
      // A positive saved state marks a held snapshot; it is not overwritten until restoreState
      // clears slot 0, so the first state before a chain of interruptions is the one kept.
      if (this.savedStates[unitIndex][0] <= 0) {
         this.savedStates[unitIndex][0] = this.unitState[unitIndex];
         this.savedStates[unitIndex][1] = this.targetPos[unitIndex][0];
         this.savedStates[unitIndex][2] = this.targetPos[unitIndex][1];
         this.savedStates[unitIndex][3] = this.waitCount[unitIndex];
         this.savedStates[unitIndex][4] = this.targetId[unitIndex];
      }

   }

   // Restores a piece's saved routine state, or falls back to state 2.
   public final void restoreState(int unitIndex) {
      int saved;
      if ((saved = this.savedStates[unitIndex][0]) > 0) {
         this.unitState[unitIndex] = saved;
         this.targetPos[unitIndex][0] = this.savedStates[unitIndex][1];
         this.targetPos[unitIndex][1] = this.savedStates[unitIndex][2];
         this.waitCount[unitIndex] = this.savedStates[unitIndex][3];
         this.targetId[unitIndex] = this.savedStates[unitIndex][4];
      } else {
         // With no snapshot held, the piece returns to state 2, the target-seeking state.
         this.unitState[unitIndex] = 2;
      }

      // Clearing slot 0 releases the snapshot so the next saveState can record again.
      this.savedStates[unitIndex][0] = 0;
   }

   // Inserts a path node into the open list, keeping it ordered by total cost.
   public final void addOpenNode(int[] node) {
      boolean inserted = false;

      for(int i = 0; i < this.openList.size(); ++i) {
         int[] other;
         // Insertion goes before the first node with an equal or higher total, so among ties the
         // newest node is expanded first.
         if ((other = (int[])this.openList.elementAt(i))[3] >= node[3]) {
            this.openList.insertElementAt(node, i);
            inserted = true;
            break;
         }
      }

      if (!inserted) {
         this.openList.addElement(node);
      }

   }

   // Step cost for A*-style movement, including blocker penalties.
   public final int computeStepCost(int x, int y, GamePiece piece, boolean checkBlockers) {
      int cost = this.game.moveCost(piece, x, y, false);
      if (checkBlockers) {
         for(int dx = piece.size - 1; dx >= 0; --dx) {
            for(int dy = piece.size - 1; dy >= 0; --dy) {
               GamePiece other;
               // A teammate in any cell of the piece's footprint sets cost 2000, but the loop
               // keeps going so a blocking object can still return early.
               if ((other = this.game.pieceAt(x + dx, y + dy)) != null && other != piece && other.team == piece.team) {
                  cost = 2000;
               }

               // Pieces of type 2 ignore active objects in the footprint; every other type treats
               // them as impassable.
               if (!this.game.isObjectGone(this.game.findObjectAt(x + dx, y + dy)) && piece.moveGroup != 2) {
                  return 2000;
               }
            }
         }
      }

      // The blocker penalty is passed through adjustCost, so the final value depends on that
      // call as well as on the 2000.
      return this.game.adjustCost(piece, cost, x, y);
   }

   // Returns the node at (x,y) in the list, or null if none exists.
   public final int[] findNode(Vector list, int x, int y) {
      for(int i = list.size() - 1; i >= 0; --i) {
         int[] node;
         if ((node = (int[])list.elementAt(i))[0] == x && node[1] == y) {
            return node;
         }
      }

      return null;
   }

   // True if the list contains a node at (x,y) with equal or lower cost.
   public final boolean hasBetterNode(Vector list, int x, int y, int cost) {
      int[] node;
      if ((node = this.findNode(list, x, y)) == null) {
         return false;
      } else if (node[2] <= cost) {
         return true;
      } else {
         return false;
      }
   }

   // A* pathfinder: finds a route from (fromX,fromY) to (toX,toY) for the given unit,
   // optionally penalizing cells blocked by teammates or objects. Gives up after 200
   // expansions. Returns true with the route left in the closed list.
   public final boolean findPath(int fromX, int fromY, int toX, int toY, GamePiece piece, boolean checkBlockers) {
      int[] node = new int[5];
      node[0] = fromX;
      node[1] = fromY;
      node[3] = 0;
      node[2] = 0;
      node[4] = -1;
      this.openList.removeAllElements();
      this.closedList.removeAllElements();
      this.addOpenNode(node);

      // The for-update appends the expanded node to the closed list after each body pass, so a
      // node's closed index equals closedList.size() at the moment its neighbours are built;
      // next[4] relies on this.
      for(int steps = 0; this.openList.size() > 0; this.closedList.addElement(node)) {
         node = (int[])this.openList.elementAt(0);
         this.openList.removeElement(node);
         ++steps;
         // The 200-expansion cap bounds work per update; on hitting it both lists are emptied so
         // buildPath is never run on a partial result.
         if (steps > 200) {
            this.closedList.removeAllElements();
            this.openList.removeAllElements();
            return false;
         }

         // The goal node is added to the closed list here because the early return skips the
         // loop's own append; buildPath expects the goal as the last closed element.
         if (node[0] == toX && node[1] == toY) {
            this.closedList.addElement(node);
            return true;
         }

         // Only even direction indices 6, 4, 2, 0 are used, so the search expands four neighbours
         // per node.
         for(int dir = 6; dir >= 0; dir -= 2) {
            int nextX = node[0] + GamePiece.DIRECTION_OFFSETS[dir][0];
            int nextY = node[1] + GamePiece.DIRECTION_OFFSETS[dir][1];
            int cost;
            // Any single step costing 250 or more is skipped, so the 2000 blocker penalty from
            // computeStepCost makes a cell impassable rather than just expensive.
            if ((cost = node[2] + this.computeStepCost(nextX, nextY, piece, checkBlockers)) - node[2] < 250 && !this.hasBetterNode(this.openList, nextX, nextY, cost) && !this.hasBetterNode(this.closedList, nextX, nextY, cost)) {
               int[] next;
               (next = new int[5])[0] = nextX;
               next[1] = nextY;
               next[2] = cost;
               next[3] = cost + 10 * (Math.abs(nextX - toX) + Math.abs(nextY - toY));
               // Parent link is the index the current node will get in the closed list, since it
               // is added right after this loop; buildPath follows these links back to -1.
               next[4] = this.closedList.size();
               int[] existing;
               if ((existing = this.findNode(this.openList, nextX, nextY)) != null) {
                  if (existing[2] > cost) {
                     this.openList.removeElement(existing);
                     this.addOpenNode(next);
                  }
               } else {
                  this.addOpenNode(next);
               }
            }
         }
      }

      this.closedList.removeAllElements();
      this.openList.removeAllElements();
      return false;
   }

   // Walks the closed list back from the goal node, appending goal-to-start,
   // then drops the start node.
   public final void buildPath(Vector path) {
      // Assumes findPath just returned true, so the last closed node is the goal; calling this on
      // an empty closed list would fail on index -1.
      int index = this.closedList.size() - 1;

      int[] node;
      do {
         node = (int[])this.closedList.elementAt(index);
         path.addElement(node);
      } while((index = node[4]) != -1);

      // The start node is the last one appended, so after removal the path runs goal first and
      // ends at the first step away from the start.
      path.removeElementAt(path.size() - 1);
   }

   // Points other team pieces at the same target: those in state 2, and those in
   // states 4 or 1 that are close to the given piece.
   public final void assignTargets(GamePiece piece, GamePiece target) {
      for(int i = 0; i < this.unitCount; ++i) {
         GamePiece other;
         int otherState;
         // 17424 is 132 squared, so if distanceTo returns a squared distance this is a 132-unit
         // radius; pieces already heading somewhere in states 4 or 1 are only redirected when that
         // close.
         if ((other = this.unitsByIndex[i]).status != 70 && ((otherState = this.unitState[i]) == 2 || (otherState == 4 || otherState == 1) && piece.distanceTo(other) <= 17424)) {
            // assignMove also overwrites currentTarget, which remains the shared target since
            // every call passes the same one.
            this.assignMove(other, target, i);
         }
      }

   }

   // Top-level entry: selects the best piece and starts its turn.
   public final int chooseUnit() {
      super.chooseUnit();
      this.game.rightCommand = 42;
      super.state = 20;
      super.selected = this.selectBestUnit();
      if (super.selected >= 0) {
         this.isRunning = true;
         this.selectUnit(super.selected);
      }

      return super.selected;
   }

   // True if the selected piece, outside states 8 and 3, has a target it can
   // attack right now; that target is stored in currentTarget.
   public final boolean isFinished() {
      if (!this.isRunning) {
         return false;
      } else {
         GamePiece unit = this.game.pieces[this.selected];
         int slot = this.indexOfUnit(unit);
         int state;
         if ((state = this.unitState[slot]) != 8 && state != 3) {
            GamePiece target;
            if ((target = this.findTarget(unit)) != null && this.findAttackSlot(unit, target) >= 0) {
               this.currentTarget = target;
               return true;
            }

            return false;
         } else {
            return false;
         }
      }
   }

   // Returns the closest active piece of the army that is in range of the given piece.
   public final GamePiece findNearestTarget(ActionState army, GamePiece piece) {
      int bestIndex = -1;
      int bestDistance = 100000;

      for(int idx = army.firstUnit; idx < army.firstUnit + army.unitCount; ++idx) {
         GamePiece candidate;
         int distance;
         if ((candidate = this.game.pieces[idx]).status != 70 && (candidate.team != 2 || !candidate.hasActed) && piece.isInRange(candidate) && (distance = piece.distanceTo(candidate)) < bestDistance) {
            bestDistance = distance;
            bestIndex = idx;
         }
      }

      if (bestIndex >= 0) {
         return this.game.pieces[bestIndex];
      }

      return null;
   }

   // Finds the nearest valid target; pieces of type 0 first look at army 2.
   public final GamePiece findTarget(GamePiece piece) {
      GamePiece target;
      if (piece.moveGroup == 0 && (target = this.findNearestTarget(this.game.armies[2], piece)) != null && this.attackIndex(piece, target) >= 0) {
         return target;
      } else {
         return this.findNearestTarget(this.getOther(), piece);
      }
   }

   // True if piece can attack, or be attacked by, the target.
   public final boolean canEngage(GamePiece piece, GamePiece target) {
      boolean engage;
      if (piece.status != 70 && target.status != 70) {
         engage = piece.canAttack(target) || target.canAttack(piece);
         if (!engage && this.game.selectedCampaign > 0) {
            engage = this.attackIndex(piece, target) >= 0;
         }

         return engage;
      } else {
         return false;
      }
   }

   // Commit helper: snapshots prior state, records the target, and switches the piece to state 4.
   public final void assignMove(GamePiece piece, GamePiece target, int unitIndex) {
      this.saveState(unitIndex);
      this.unitState[unitIndex] = 4;
      this.targetPos[unitIndex][0] = target.tileX;
      this.targetPos[unitIndex][1] = target.tileY;
      this.targetId[unitIndex] = target.slot;
      this.currentTarget = target;
      this.pathCells[unitIndex].removeAllElements();
   }

   // Selects and commits to the first suitable target for the given unit.
   public final boolean assignTarget(GamePiece piece, int unitIndex) {
      ActionState army = this.game.armies[2];
      for(int idx = army.firstUnit; idx < army.firstUnit + army.unitCount; ++idx) {
         GamePiece candidate = this.game.pieces[idx];
         if (this.attackIndex(piece, candidate) >= 0) {
            this.assignMove(piece, candidate, unitIndex);
            return true;
         }
      }

      ActionState enemy = this.getOther();
      for(int idx = enemy.firstUnit; idx < enemy.firstUnit + enemy.unitCount; ++idx) {
         GamePiece candidate = this.game.pieces[idx];
         if (this.canEngage(piece, candidate)) {
            this.assignMove(piece, candidate, unitIndex);
            return true;
         }
      }

      return false;
   }

   // Ends the unit's turn: resets its status and actions and hands control off.
   public final void releaseUnit(int unitIndex) {
      this.unitsByIndex[unitIndex].status = 0;
      this.unitsByIndex[unitIndex].morale = 0;
      super.selected = -1;
      this.game.resetReach();
      if (this.unitState[unitIndex] != 5) {
         this.waitCount[unitIndex] = 0;
      }

      super.state = 10;
      this.isRunning = false;
      this.game.endTurn();
   }

   // Returns a score for choosing between in-range targets.
   public final int scoreTarget(GamePiece piece, GamePiece target) {
      int score;
      // Health term gives up to 16 points for a weakened target: a target at full maxHealth
      // scores 0, one at half scores 8.
      score = 16 - (target.health << 4) / GamePiece.maxHealth[target.kind];
      // Targets with more remaining actions score higher, on a 0 to 16 scale of their maximum.
      score += (target.morale << 4) / target.getMaxMorale();
      if (piece.moveGroup == 0 && target.team == 2) {
         score += 96;
      }

      // Kind value is weighted by 4, so kind 4 adds 88 and kind 0 adds 8, dominating the health
      // and action terms.
      score += unitCost[target.kind] << 2;
      int slot;
      if ((slot = this.findCounterAttack(piece, target)) >= 0) {
         // Direct damage in the target's direction is weighted by 16 when a damaging slot exists.
         score += piece.getActionValue(slot, piece.getTileDistance(target)) << 4;
      }

      return score;
   }

   // Collects up to five attackable targets and returns the best-scoring one.
   public final GamePiece pickBestTarget(GamePiece piece) {
      GamePiece[] candidates = new GamePiece[5];
      GamePiece candidate = null;
      int[] count = new int[]{0};
      int idx;
      if (piece.moveGroup == 0) {
         ActionState army = this.game.armies[2];
         for(idx = army.firstUnit; idx < army.firstUnit + army.unitCount; ++idx) {
            // For type 0 pieces, team-2 targets are only listed when the attack slot holds weapon
            // 18; at most five candidates are kept in total across both loops.
            if ((candidate = this.game.pieces[idx]).status != 70 && !candidate.hasActed && piece.getActionKind(this.attackIndex(piece, candidate)) == 18 && count[0] < 5) {
               candidates[count[0]++] = candidate;
            }
         }
      }

      ActionState enemy = this.getOther();
      for(idx = enemy.firstUnit; idx < enemy.firstUnit + enemy.unitCount; ++idx) {
         if ((candidate = this.game.pieces[idx]).status != 70 && this.findAttackSlot(piece, candidate) >= 0 && count[0] < 5) {
            candidates[count[0]++] = candidate;
         }
      }

      int bestIndex = -1;
      int bestScore = -100000;

      for(int i = 0; i < count[0]; ++i) {
         int score;
         if ((score = this.scoreTarget(piece, candidates[i])) > bestScore) {
            bestScore = score;
            bestIndex = i;
         }
      }

      if (bestIndex < 0) {
         return null;
      } else {
         return candidates[bestIndex];
      }
   }

   // Per-piece committed action: if the piece already committed (waitCount 1), end its turn;
   // otherwise try to commit to a target and optionally fan out the team via assignTargets.
   public final void chooseAction(GamePiece piece, int unitIndex) {
      // A waitCount of 1 means the piece already committed this turn, so a second call ends its
      // turn instead of committing again.
      if (this.waitCount[unitIndex] == 1) {
         this.releaseUnit(unitIndex);
      } else if (!this.assignTarget(piece, unitIndex)) {
         this.releaseUnit(unitIndex);
      } else {
         this.waitCount[unitIndex] = 1;
         if (this.game.selectedCampaign > 1) {
            this.assignTargets(piece, this.currentTarget);
         }

      }
   }

   // Switches the piece to state 13 against the given piece's id, saving its prior state.
   public final void onAction(GamePiece piece, GamePiece target) {
      int slot;
      if ((slot = this.indexOfUnit(piece)) >= 0) {
         // Case 13 falls into the default label, which is empty, so there is no fall-through
         // effect; states outside this list are left untouched.
         switch(this.unitState[slot]) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 13:
         case 14:
            // saveState keeps any earlier snapshot, so a piece interrupted twice still returns to
            // its first routine.
            this.saveState(slot);
            this.unitState[slot] = 13;
            this.targetId[slot] = target.slot;
         default:
         }
      }
   }

   // Scores each piece and returns the index of the piece whose turn is first.
   public final int selectBestUnit() {
      // Starting at -5 lets any live piece with actions win, since its score is never below zero
      // in practice.
      int bestScore = -5;
      int bestUnit = -1;

      for(int idx = this.firstUnit; idx < this.firstUnit + this.unitCount; ++idx) {
         int score = 0;
         GamePiece piece;
         if ((piece = this.game.pieces[idx]).status != 70 && piece.morale > 0) {
            switch(this.unitState[this.indexOfUnit(piece)]) {
            case 1:
            case 5:
            case 6:
            case 14:
               break;
            case 13:
               score += 32;
               break;
            default:
               score += 16;
            }

            // Damaged pieces get priority, up to 16 points as health falls.
            score += 16 - (piece.health << 4) / GamePiece.maxHealth[piece.kind];
            ActionState enemy = this.getOther();
            int maxDistance = 0;

            int j;
            for(j = enemy.firstUnit; j < enemy.firstUnit + enemy.unitCount; ++j) {
               GamePiece other;
               int distance;
               // First pass finds the farthest live enemy so the next pass can scale distances by
               // it.
               if ((other = this.game.pieces[j]).status != 70 && (distance = piece.distanceTo(other)) > maxDistance) {
                  maxDistance = distance;
               }
            }

            for(j = enemy.firstUnit; j < enemy.firstUnit + enemy.unitCount; ++j) {
               GamePiece other;
               if ((other = this.game.pieces[j]).status != 70) {
                  // Each live enemy adds up to 16 points for closeness: the farthest gives 0 and
                  // one at half that distance gives 8. maxDistance would be zero only if every
                  // live enemy shares the piece's position, which would divide by zero.
                  score += 16 - (piece.distanceTo(other) << 4) / maxDistance;
                  if (piece.isInRange(other)) {
                     score += 16;
                  }

                  if (piece.canAttack(other)) {
                     score += 32;
                  }
               }
            }

            score += unitCost[piece.kind] << 2;
            if (piece.moveGroup == 0) {
               ActionState army = this.game.armies[2];

               for(j = army.firstUnit; j < army.firstUnit + army.unitCount; ++j) {
                  GamePiece other;
                  if ((other = this.game.pieces[j]).status != 70 && !other.hasActed && piece.isInRange(other)) {
                     score += 32;
                  }
               }
            }

            // Adds 0, 16 or 32 at random so evenly scored pieces do not always act in the same
            // order.
            if ((score += GameCanvas.randomBelow(3) << 4) > bestScore) {
               bestScore = score;
               bestUnit = idx;
            }
         }
      }

      return bestUnit;
   }

   // Sends a free slot of the piece to the nearest reachable active object;
   // returns true if one was assigned.
   public final boolean moveUnitToward(GamePiece piece) {
      int freeSlot = -1;

      // The loop keeps overwriting, so the highest-indexed free slot is the one used.
      for(int s = 0; s < piece.primaryCount; ++s) {
         if (piece.isActionReady(s) && piece.actions[s][1] == 0) {
            freeSlot = s;
         }
      }

      if (freeSlot >= 0) {
         int bestObject = -1;
         int bestDistance = 100000;

         for(int o = this.game.objectCount - 1; o >= 0; --o) {
            int[] object;
            int objectX = (object = this.game.objects[o])[1];
            int objectY = object[2];
            int distance;
            // Objects are checked from the last index down; the distance test comes first and the
            // reach test last, so canReach runs only for closer active unclaimed objects.
            if ((distance = piece.getMinDistanceToTile(this.game.tileToPixelX(objectX), this.game.tileToPixelY(objectY))) < bestDistance && this.game.isObjectStanding(o) && object[4] == 0 && piece.canReach(object[1], object[2])) {
               bestDistance = distance;
               bestObject = o;
            }
         }

         if (bestObject >= 0) {
            piece.performPathStep(freeSlot, bestObject);
            this.beginAction();
            return true;
         }
      }

      return false;
   }

   // Swaps pieces at two roster positions, updating the local unit reference first.
   public final void swapUnits(int first, int second) {
      GamePiece firstPiece = this.game.pieces[first];
      GamePiece secondPiece = this.game.pieces[second];
      int slot = this.indexOfUnit(firstPiece);
      // The local reference is updated before the roster swap, since indexOfUnit must find
      // firstPiece while it is still where it was.
      this.unitsByIndex[slot] = secondPiece;
      super.swapUnits(first, second);
   }

   // Sums the damage of the piece's slots whose third entry is 0.
   public final int sumThreatWeights(GamePiece piece) {
      int total = 0;

      for(int s = 0; s < piece.primaryCount; ++s) {
         if (piece.actions[s][2] == 0) {
            total += piece.getActionCost(s);
         }
      }

      return total;
   }

   // Prefers a damaging slot from findCounterAttack, falling back to attackIndex.
   public final int findAttackSlot(GamePiece piece, GamePiece target) {
      int slot;
      if ((slot = this.findCounterAttack(piece, target)) < 0) {
         return this.attackIndex(piece, target);
      }

      return slot;
   }

   // Returns the slot the attacker would use on the target, or -1.
   public final int attackIndex(GamePiece attacker, GamePiece target) {
      if (target.status == 70) return -1;
      if (target.hasActed) return -1;
      int slot = attacker.findActionSlot(target);
      // isActionReady is checked before the slot >= 0 test, so it receives -1 when findActionSlot finds
      // nothing.
      if (!attacker.isActionReady(slot)) return -1;
      if (slot >= 0) {
         int weapon = attacker.getActionKind(slot);
         if (weapon != 17 && weapon != 15) return slot;
         // Weapons 17 and 15 need the attacker healthier than the target, unless selectedCampaign > 0
         if (attacker.health > target.health || this.game.selectedCampaign > 0) return slot;
      }

      return -1;
   }

   // If the attacker can attack a target outside team 2, finds a slot that deals
   // damage in the target's direction. Returns -1 if there is none.
   public final int findCounterAttack(GamePiece attacker, GamePiece target) {
      if (target.status == 70) return -1;
      if (target.hasActed) return -1;
      // Team 2 targets never get a directional counter-attack; they are reached only through
      // attackIndex.
      if (target.team != 2 && attacker.canAttack(target)) {
         for(int s = 0; s < attacker.primaryCount; ++s) {
            if (attacker.isActionReady(s) && attacker.getActionValue(s, attacker.getTileDistance(target)) > 0) {
               return s;
            }
         }
      }
      return -1;
   }

   // Advances the turn loop: picks units, decides per-piece routine states (engage, attack, follow-up),
   // routes to targets with pathfinding, and ends the turn when all units are spent.
   public final void update() {
      switch(super.state) {
      case 10:
      case 20:
         super.update();
         if (this.isRunning) {
            // Once a piece is chosen, control moves to state 107, which drives that piece's
            // routine each update.
            super.state = 107;
         }
         break;
      case 107:
         if (super.selected < 0) {
            // With nothing selected, nextUnit picks the next piece; none left ends the team's
            // turn.
            super.selected = this.nextUnit(super.selected);
            GameCanvas.getInstance().cursorStyle = 0;
            if (super.selected < 0) {
               super.state = 10;
               this.isRunning = false;
               this.game.endTurn();
               return;
            }

            this.selectUnit(super.selected);
         }

         GamePiece unit;
         // A selected piece with status 70 ends the turn at once rather than acting.
         if ((unit = this.game.pieces[super.selected]).status == 70) {
            super.state = 10;
            this.isRunning = false;
            super.selected = -1;
            this.game.endTurn();
            return;
         } else {
            this.game.setCursor(unit.pixelX, unit.pixelY, 22);
            int initX = unit.tileX;
            int initY = unit.tileY;
            if (super.confirmed) {
               this.game.setCursor(unit.pixelX, unit.pixelY, 22);
            }

            int unitIndex = this.indexOfUnit(unit);
            this.game.floodReachFor(super.selected);
            ActionState enemy = this.getOther();
            switch(this.unitState[unitIndex]) {
            case 1:
            case 14:
               this.chooseAction(unit, unitIndex);
               break;
            case 2:
               this.currentTarget = this.findTarget(unit);
               if (this.currentTarget != null) {
                  // A second visit with a target visible while waitCount is set ends the turn, so
                  // a piece does not sidestep forever.
                  if (this.waitCount[unitIndex] > 0) {
                     this.waitCount[unitIndex] = 0;
                     this.releaseUnit(unitIndex);
                  } else {
                     int dir;
                     if (this.canEngage(unit, this.currentTarget)) {
                        this.waitCount[unitIndex] = 1;
                        this.assignMove(unit, this.currentTarget, unitIndex);
                        if (this.game.selectedCampaign > 1) {
                           this.assignTargets(unit, this.currentTarget);
                        }
                     } else {
                        // When it cannot engage, the piece takes one random reachable step among
                        // the four neighbours, then returns to state 2 through state 8.
                        int[][] cells = new int[4][2];
                        int cellCount = 0;

                        for(dir = 6; dir >= 0; dir -= 2) {
                           int cellX = initX + GamePiece.DIRECTION_OFFSETS[dir][0];
                           int cellY = initY + GamePiece.DIRECTION_OFFSETS[dir][1];
                           if (this.game.reachCostAt(cellX, cellY) != -1 && this.canPlace(unit, cellX, cellY)) {
                              cells[cellCount][0] = cellX;
                              cells[cellCount][1] = cellY;
                              ++cellCount;
                           }
                        }

                        if (cellCount > 0) {
                           int pick = GameCanvas.randomBelow(cellCount);
                           this.nextState[unitIndex] = 2;
                           this.targetPos[unitIndex][0] = cells[pick][0];
                           this.targetPos[unitIndex][1] = cells[pick][1];
                           this.waitCount[unitIndex] = 1;
                           this.unitState[unitIndex] = 8;
                        } else {
                           this.releaseUnit(unitIndex);
                        }
                     }
                  }
               } else {
                  this.releaseUnit(unitIndex);
               }
               break;
            case 3:
            case 4:
            case 13: {
               // State 13 with no path rebuilds its goal from the tracked id; if that piece no
               // longer exists the prior routine is restored.
               if (this.unitState[unitIndex] == 13 && this.pathCells[unitIndex].size() <= 0) {
                  int targetIndex;
                  if ((targetIndex = this.game.findPieceIndexById(this.targetId[unitIndex])) < 0) {
                     this.restoreState(unitIndex);
                     break;
                  }

                  this.currentTarget = this.game.pieces[targetIndex];
                  this.pathCells[unitIndex].removeAllElements();
                  this.targetPos[unitIndex][0] = this.currentTarget.tileX;
                  this.targetPos[unitIndex][1] = this.currentTarget.tileY;
               } else {
                  this.currentTarget = this.findTarget(unit);
               }

               // State 3 never switches to attack here, it only keeps moving along its path.
               if (this.unitState[unitIndex] != 3 && this.currentTarget != null && this.findAttackSlot(unit, this.currentTarget) >= 0) {
                  this.saveState(unitIndex);
                  this.targetId[unitIndex] = this.currentTarget.slot;
                  if (this.game.selectedCampaign > 1) {
                     this.assignTargets(unit, this.currentTarget);
                  }

                  this.unitState[unitIndex] = 9;
                  break;
               }

               if (this.pathCells[unitIndex].size() <= 0) {
                  // Pathing first ignores blockers; the blocker-aware search below is used only
                  // when no cell near the far end can be stopped on.
                  if (!this.findPath(initX, initY, this.targetPos[unitIndex][0], this.targetPos[unitIndex][1], unit, false)) {
                     this.restoreState(unitIndex);
                     this.releaseUnit(unitIndex);
                     break;
                  }

                  this.buildPath(this.pathCells[unitIndex]);
                  // A path of one cell means the goal is adjacent; without an attack the piece
                  // switches to state 11 to back away.
                  if (this.pathCells[unitIndex].size() <= 1) {
                     if (this.unitState[unitIndex] != 13) {
                        this.restoreState(unitIndex);
                     }

                     if (this.currentTarget == null || this.findAttackSlot(unit, this.currentTarget) < 0) {
                        this.saveState(unitIndex);
                        this.unitState[unitIndex] = 11;
                     }

                     this.closedList.removeAllElements();
                  }
                  break;
               }

               // Look at most 8 cells back from the path's far end for a reachable stop.
               boolean found = false;
               int lookAhead = 8;
               int stopIndex;
               // stopIndex starts as the last index, so a path shorter than 8 limits the look-back
               // to its full length.
               if ((stopIndex = this.pathCells[unitIndex].size() - 1) + 1 < 8) {
                  lookAhead = stopIndex + 1;
               }

               int[] stopCell = null;
               int pathSize = this.pathCells[unitIndex].size();

               // The loop keeps the last match, so the reachable cell farthest along the path from
               // the start, among the eight nearest the start end, wins.
               for(int k = 0; k < lookAhead; ++k) {
                  // The path is stored goal first, so indices counted back from the end are the
                  // cells nearest the start.
                  int[] cell = (int[])this.pathCells[unitIndex].elementAt(pathSize - 1 - k);
                  if (this.game.reachCostAt(cell[0], cell[1]) != -1 && this.canPlace(unit, cell[0], cell[1])) {
                     stopCell = cell;
                     stopIndex = pathSize - 1 - k;
                     found = true;
                  }
               }

               if (!found) {
                  if (!this.findPath(initX, initY, this.targetPos[unitIndex][0], this.targetPos[unitIndex][1], unit, true)) {
                     if (!this.moveUnitToward(unit)) {
                        this.releaseUnit(unitIndex);
                     }
                     break;
                  }

                  this.pathCells[unitIndex].removeAllElements();
                  this.buildPath(this.pathCells[unitIndex]);
                  if (this.pathCells[unitIndex].size() <= 1) {
                     this.restoreState(unitIndex);
                     this.closedList.removeAllElements();
                     this.releaseUnit(unitIndex);
                     break;
                  }

                  boolean reachable = false;
                  int[] lastCell = (int[])this.pathCells[unitIndex].elementAt(this.pathCells[unitIndex].size() - 1);
                  this.game.buildPathTo(lastCell[0], lastCell[1]);
                  if (this.game.pathLength >= 0 && this.canPlace(unit, lastCell[0], lastCell[1])) {
                     reachable = true;
                  }

                  if (!reachable) {
                     this.releaseUnit(unitIndex);
                  }
                  break;
               }

               this.game.buildPathTo(stopCell[0], stopCell[1]);
               if (this.game.pathLength > 0) {
                  unit.startMove(0, this.game.pathBuffer, this.game.pathLength);
                  this.beginAction();
                  // Cells from stopIndex to the end, those already walked, are trimmed so the next
                  // update continues from the stop cell.
                  int trim = this.pathCells[unitIndex].size() - stopIndex;

                  for(int i = 0; i < trim; ++i) {
                     this.pathCells[unitIndex].removeElementAt(this.pathCells[unitIndex].size() - 1);
                  }
                  break;
               }

               this.releaseUnit(unitIndex);
               break;
            }
            case 5:
               // State 5 counts down waitCount and then resumes nextState; while it counts it
               // keeps retargeting.
               --this.waitCount[unitIndex];
               if (this.waitCount[unitIndex] <= 0) {
                  this.unitState[unitIndex] = this.nextState[unitIndex];
               } else if (!this.assignTarget(unit, unitIndex)) {
                  this.releaseUnit(unitIndex);
               } else if (this.game.selectedCampaign > 0) {
                  this.assignTargets(unit, this.currentTarget);
               }
               break;
            case 6:
               for(int m = enemy.firstUnit; m < enemy.firstUnit + enemy.unitCount; ++m) {
                  GamePiece other;
                  // The break leaves only the loop; chooseAction still runs afterwards in every
                  // case.
                  if ((other = this.game.pieces[m]).slot == this.targetId[unitIndex]) {
                     this.unitState[unitIndex] = this.nextState[unitIndex];
                     break;
                  }
               }

               this.chooseAction(unit, unitIndex);
               break;
            case 8: {
               int moveX = this.targetPos[unitIndex][0];
               int moveY = this.targetPos[unitIndex][1];
               // Reach is recomputed from the piece's current cell since it may have moved since
               // floodReachFor.
               if (super.selected >= 0) {
                  this.game.resetReach();
                  this.game.floodReach(unit);
               }

               this.game.buildPathTo(moveX, moveY);
               if (this.game.pathLength > 0) {
                  unit.startMove(0, this.game.pathBuffer, this.game.pathLength);
                  this.beginAction();
               } else {
                  // An unreachable or zero-length move is dropped and the piece resumes its
                  // follow-up state.
                  this.unitState[unitIndex] = this.nextState[unitIndex];
               }
               break;
            }
            case 9: {
               this.currentTarget = null;
               // Below selectedCampaign 2 the stored target id is kept; higher levels re-pick the best
               // in-range target each time.
               if (this.game.selectedCampaign < 2) {
                  int targetIndex;
                  if ((targetIndex = this.game.findPieceIndexById(this.targetId[unitIndex])) >= 0) {
                     this.currentTarget = this.game.pieces[targetIndex];
                     if (this.currentTarget.status == 70) {
                        this.currentTarget = null;
                     }
                  }
               } else {
                  this.currentTarget = this.pickBestTarget(unit);
               }

               // 484 is 22 squared; if distanceTo is squared this compares roughly by tile
               // distance, only closing in when farther than about two tiles.
               if (this.currentTarget != null && (unit.moveGroup == 0 || this.game.selectedCampaign > 1) && unit.distanceTo(this.currentTarget) / 484 > 2) {
                  boolean moved = false;
                  int bestDistance = this.currentTarget.distanceTo(unit);

                  for(int dir = GamePiece.DIRECTION_OFFSETS.length - 2; dir >= 0; dir -= 2) {
                     int cellX = initX + GamePiece.DIRECTION_OFFSETS[dir][0];
                     int cellY = initY + GamePiece.DIRECTION_OFFSETS[dir][1];
                     int distance;
                     // Candidate cells must have reach cost at least the summed damage of the
                     // piece's slots, and must bring it closer to the target.
                     if ((distance = this.currentTarget.getMinDistanceToTile(this.game.tileToPixelX(cellX), this.game.tileToPixelY(cellY))) < bestDistance && this.game.reachCostAt(cellX, cellY) >= this.sumThreatWeights(unit) && this.canPlace(unit, cellX, cellY)) {
                        bestDistance = distance;
                        this.targetPos[unitIndex][0] = cellX;
                        this.targetPos[unitIndex][1] = cellY;
                        moved = true;
                     }
                  }

                  if (moved) {
                     // After the step the piece comes back to state 9 to attack.
                     this.nextState[unitIndex] = 9;
                     this.unitState[unitIndex] = 8;
                  }
               }

               if (this.unitState[unitIndex] == 9) {
                  if (this.currentTarget != null) {
                     int attackSlot;
                     if ((attackSlot = this.findAttackSlot(unit, this.currentTarget)) >= 0 && this.currentTarget.status != 70) {
                        this.pathCells[unitIndex].removeAllElements();
                        this.attackWith(attackSlot, this.currentTarget);
                        this.beginAction();
                        break;
                     }

                     if (!this.moveUnitToward(unit)) {
                        this.restoreState(unitIndex);
                     }
                     break;
                  }

                  this.restoreState(unitIndex);
               }
               break;
            }
            case 11: {
               int bestDistance = 0;
               int bestDir = -1;
               this.currentTarget = this.findTarget(unit);
               if (this.currentTarget != null) {
                  // Retreat happens only when the target is within the 17424 radius and no attack
                  // slot can hit it; the farthest reachable neighbour is chosen.
                  if (this.currentTarget.distanceTo(unit) < 17424 && this.findAttackSlot(unit, this.currentTarget) < 0) {
                     for(int dir = 6; dir >= 0; dir -= 2) {
                        int cellX = initX + GamePiece.DIRECTION_OFFSETS[dir][0];
                        int cellY = initY + GamePiece.DIRECTION_OFFSETS[dir][1];
                        int distance;
                        if ((distance = this.currentTarget.getMinDistanceToTile(this.game.tileToPixelX(cellX), this.game.tileToPixelY(cellY))) > bestDistance && this.game.reachCostAt(cellX, cellY) != -1 && this.canPlace(unit, cellX, cellY)) {
                           bestDistance = distance;
                           bestDir = dir;
                        }
                     }

                     if (bestDir < 0) {
                        this.restoreState(unitIndex);
                        this.releaseUnit(unitIndex);
                     } else {
                        this.nextState[unitIndex] = 11;
                        this.targetPos[unitIndex][0] = initX + GamePiece.DIRECTION_OFFSETS[bestDir][0];
                        this.targetPos[unitIndex][1] = initY + GamePiece.DIRECTION_OFFSETS[bestDir][1];
                        this.unitState[unitIndex] = 8;
                     }
                  } else {
                     this.restoreState(unitIndex);
                  }
               } else {
                  this.restoreState(unitIndex);
               }
               break;
            }
            default:
               break;
            }
            return;
         }
      default:
         super.update();
      }
   }

   // Sets the confirmed flag when key bit 64 is pressed.
   public final void onKey(short key) { if (!this.confirmed && (key & 64) != 0) this.confirmed = true; }

   // No-op in this controller.
   public final void clearConfirmed() { }

   // Writes the base state, then each piece's routine state, pending move, counter, target id
   // and unit id.
   public final void writeState(DataOutputStream stream) throws Exception {
      super.writeState(stream);

      int i;
      // Every snapshot is restored before writing so the saved file holds the base routine; this
      // changes live state as a side effect.
      for(i = this.unitCount - 1; i >= 0; --i) {
         this.restoreState(i);
      }

      for(i = 0; i < this.unitCount; ++i) {
         stream.writeInt(this.unitState[i]);
         stream.writeInt(this.targetPos[i][0]);
         stream.writeInt(this.targetPos[i][1]);
         stream.writeInt(this.waitCount[i]);
         stream.writeInt(this.targetId[i]);
         GamePiece piece;
         // An empty unit reference is written as -1, and readState then leaves that entry as it
         // was.
         if ((piece = this.unitsByIndex[i]) != null) {
            stream.writeInt(this.unitsByIndex[i].slot);
         } else {
            stream.writeInt(-1);
         }
      }

   }

   // Reads back what writeState stored, re-binding each unit reference by its id.
   public final void readState(DataInputStream data) throws Exception {
      super.readState(data);

      for(int j = 0; j < this.unitCount; ++j) {
         this.unitState[j] = data.readInt();
         this.targetPos[j][0] = data.readInt();
         this.targetPos[j][1] = data.readInt();
         this.waitCount[j] = data.readInt();
         this.targetId[j] = data.readInt();
         int pieceId;
         if ((pieceId = data.readInt()) >= 0) {
            int pieceIndex;
            if ((pieceIndex = this.game.findPieceIndexById(pieceId)) >= 0) {
               this.unitsByIndex[j] = this.game.pieces[pieceIndex];
            } else {
               this.unitsByIndex[j] = null;
            }
         }
      }

   }

   public final int getKind() {
      int kind = 0;
      // Returns -1 only in single player with selectedCampaign 0; otherwise 0.
      if (!this.game.multiplayer && this.game.selectedCampaign == 0) {
         kind = -1;
      }

      return kind;
   }
}

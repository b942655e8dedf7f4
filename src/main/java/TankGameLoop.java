/**
 * Runs the tank game on its own thread. Each pass of the loop advances the shared GameWorld by one
 * frame, asks the GameCanvas to repaint, then sleeps 200 ms. In a frame, the player's and enemies'
 * shells are moved and collided, the player and the enemy tanks reload, fire and move, bonuses
 * age, enemies spawn from the world's spawn table, dead pieces go back to the world's pools, and
 * the pieces still alive are projected into the visible lists. This simulation step holds the
 * world's monitor, and while tanks move they keep their 4x4 footprints marked in the world's grid.
 * In the levelWon or dying state the loop counts 20 frames, empties every list, then sets gameOver
 * or lifeLost, and the next frame clears running so that the loop ends and run recycles whatever
 * is left.
 */
public final class TankGameLoop extends Thread {
    /**
     * Canvas taken from the midlet. The loop reads its started flag, level and levelCount, adjusts
     * its speed once when run starts, and calls repaint at the end of every active frame.
     */
    private GameCanvas gameCanvas;
    /**
     * World shared with the canvas. Its running flag controls the loop. Its lists, pools, grid and
     * visible lists are changed under its monitor during a simulation step.
     */
    private GameWorld board;
    /**
     * Frames counted in the levelWon or dying state. At 20, about four seconds of 200 ms frames,
     * the world is emptied and the outcome flag is set. It goes back to 0 when that happens, so a
     * later wind-down counts from zero again.
     */
    private long idleTicks;
    /**
     * Pause between frames in milliseconds. It is set to 200 before every sleep, so the loop runs
     * at most about five frames per second, less the time each frame's work takes.
     */
    private long frameDelay;
    /**
     * Only the enabled flag of this object is read, and only to decide how run adjusts the canvas
     * speed before the loop starts.
     */
    private GameOptions options = new GameOptions("/qy", "n73");

    /**
     * Needs the midlet's gameCanvas and its board to exist already, because both are read here.
     * running is set before the thread starts so that the loop condition holds on its first check.
     * Clearing running from elsewhere stops the loop at its next check.
     */
    public TankGameLoop(TankMidlet midlet) {
        this.gameCanvas = midlet.gameCanvas;
        this.board = midlet.gameCanvas.board;
        this.board.running = true;
        this.idleTicks = 0;
    }

    /**
     * Adjusts the canvas speed once, then runs one frame per iteration while board.running holds.
     * When the loop ends, every piece still in the world's lists is returned to its pool.
     */
    public final void run() {
        // Speed rises by one per call of run, capped at 400, but only while levels remain and
        // options are enabled. Otherwise it is set straight to 400. With speed at 399 a call makes
        // it 400, and later calls leave it there.
        if (this.gameCanvas.level < this.gameCanvas.levelCount && this.options.enabled) {
            if (this.gameCanvas.speed < 400) {
                ++this.gameCanvas.speed;
            }
        } else {
            this.gameCanvas.speed = 400;
        }
        // The condition is checked again on every iteration. Clearing running, here in the
        // lifeLost/gameOver branch or from other code, ends the loop and leads to the cleanup
        // below.
        while (this.board.running) {
            // A paused world or an unstarted canvas skips everything else in the iteration,
            // including the repaint and the sleep, and the loop checks again at once.
            if (this.board.paused) continue;
            if (!this.gameCanvas.started) continue;
            // Outside a game the world is only refreshed and redrawn. Nothing moves, collides or
            // spawns.
            if (!this.board.inGame) {
                this.board.refresh();
                this.gameCanvas.repaint();
            } else if (this.board.lifeLost || this.board.gameOver) {
                this.board.running = false;
                this.gameCanvas.repaint();
            } else {
                // While the player's hp is between -9 and 0, this frame only clears dying and
                // lifeLost. No simulation step, wind-down count or win test runs, but the canvas
                // is still repainted below.
                if (this.board.player.hp <= 0 && this.board.player.hp > -10) {
                    this.board.dying = false;
                    this.board.lifeLost = false;
                } else if (this.board.levelWon || this.board.dying) {
                    ++this.idleTicks;
                    // On the 20th frame every shell, enemy and bonus is taken out of its list and
                    // recycled, then the outcome flag is set. The next frame's lifeLost/gameOver
                    // test ends the loop.
                    if (this.idleTicks >= 20L) {
                        this.idleTicks = 0L;
                        int i;
                        // Every list here is walked from its last element, so removeElementAt(i)
                        // never shifts an element that has not been visited yet.
                        for (i = this.board.playerShells.size() - 1; i >= 0; --i) {
                            Block block = (Block) this.board.playerShells.elementAt(i);
                            this.board.playerShells.removeElementAt(i);
                            this.board.recycleShell(block);
                        }
                        for (i = this.board.enemyShells.size() - 1; i >= 0; --i) {
                            Block block = (Block) this.board.enemyShells.elementAt(i);
                            this.board.enemyShells.removeElementAt(i);
                            this.board.recycleEnemyShell(block);
                        }
                        for (i = this.board.enemies.size() - 1; i >= 0; --i) {
                            Enemy enemy = (Enemy) this.board.enemies.elementAt(i);
                            this.board.enemies.removeElementAt(i);
                            this.board.recycleEnemy(enemy);
                        }
                        for (i = this.board.bonuses.size() - 1; i >= 0; --i) {
                            Bonus bonus = (Bonus) this.board.bonuses.elementAt(i);
                            this.board.bonuses.removeElementAt(i);
                            this.board.recycleBonus(bonus);
                        }
                        // A win becomes gameOver and a death becomes lifeLost. levelWon is tested
                        // first, so when both flags are set the win counts.
                        if (this.board.levelWon) {
                            this.board.gameOver = true;
                        } else {
                            this.board.lifeLost = true;
                        }
                    }
                } else {
                    // The whole simulation step runs under the world's monitor. Any other code
                    // that synchronizes on the world sees its lists, grid and visible lists only
                    // between steps, never halfway through one.
                    synchronized (this.board) {
                        int i;
                        int n;
                        // Player shells: each live shell with hp of 0 or more is tested first
                        // against enemy tanks, then against enemy shells, then against walls. It
                        // moves only if none of those tests stopped it.
                        for (i = this.board.playerShells.size() - 1; i >= 0; --i) {
                            Block ammo = (Block) this.board.playerShells.elementAt(i);
                            if (!ammo.alive) continue;
                            // A negative hp retires the shell without any collision test. It stays
                            // in the list until the removal pass later in this step.
                            if (ammo.hp < 0) {
                                ammo.alive = false;
                                continue;
                            }
                            boolean hit = false;
                            // A hit needs both coordinates within 2 cells of the enemy's centre, a
                            // 5x5 box. The loop does not stop at the first hit, so one shell
                            // damages every live enemy in that box this frame.
                            for (n = ammo.world.enemies.size() - 1; n >= 0; --n) {
                                Enemy tank = (Enemy) ammo.world.enemies.elementAt(n);
                                if (!tank.alive || Math.abs(tank.x - ammo.x) > 2 || Math.abs(tank.y - ammo.y) > 2) continue;
                                ammo.alive = false;
                                hit = true;
                                // Damage is power minus armor. A shell of power 5 against armor 2
                                // removes 3 hp, so an enemy at 2 hp drops to -1 and is destroyed.
                                tank.hp -= ammo.power - tank.armor;
                                // Destruction needs hp below 0. An enemy left at exactly 0 hp
                                // stays alive.
                                if (tank.hp >= 0) continue;
                                tank.alive = false;
                                // Clears the destroyed tank's 4x4 footprint, cells x-2..x+1 by
                                // y-2..y+1, so the grid no longer marks it.
                                for (int row = 0; row < 4; ++row) {
                                    for (int col = 0; col < 4; ++col) {
                                        ammo.world.grid[tank.x + col - 2][tank.y - 2 + row] = 0;
                                    }
                                }
                            }
                            // A shell that struck any enemy is finished. It neither cancels enemy
                            // shells nor moves.
                            if (hit) {
                                ammo.alive = false;
                                continue;
                            }
                            boolean cancelled = false;
                            // Opposing shells that meet inside the same 5x5 box cancel. Every live
                            // enemy shell in range dies together with this one.
                            for (n = ammo.world.enemyShells.size() - 1; n >= 0; --n) {
                                Block enemyShell = (Block) ammo.world.enemyShells.elementAt(n);
                                if (!enemyShell.alive || Math.abs(enemyShell.x - ammo.x) > 2 || Math.abs(enemyShell.y - ammo.y) > 2) continue;
                                ammo.alive = false;
                                cancelled = true;
                                enemyShell.alive = false;
                            }
                            if (cancelled) {
                                ammo.alive = false;
                                continue;
                            }
                            // The wall test comes last. A shell stopped by a wall in this frame is
                            // not moved.
                            if (ammo.hitsWall()) {
                                ammo.alive = false;
                                continue;
                            }
                            // Only a shell that passed every test moves. The distance and
                            // direction come from Block.move.
                            ammo.move();
                        }
                        // Enemy shells go through the same order: the player, then player shells,
                        // then walls. Player shells have already moved in this frame, so the
                        // cancel test uses their new positions.
                        for (i = this.board.enemyShells.size() - 1; i >= 0; --i) {
                            Block ammo = (Block) this.board.enemyShells.elementAt(i);
                            if (!ammo.alive) continue;
                            if (ammo.hp < 0) {
                                ammo.alive = false;
                                continue;
                            }
                            boolean hit = false;
                            // The player is hit when within 2 cells on both axes, the same 5x5 box
                            // used for enemies.
                            if (Math.abs(ammo.world.player.x - ammo.x) <= 2 && Math.abs(ammo.world.player.y - ammo.y) <= 2) {
                                ammo.alive = false;
                                hit = true;
                                // Same damage rule as for enemies. The player is marked dead only
                                // below 0; its footprint is cleared after the step, once dying is
                                // set.
                                ammo.world.player.hp -= ammo.power - ammo.world.player.armor;
                                if (ammo.world.player.hp < 0) {
                                    ammo.world.player.alive = false;
                                }
                            }
                            if (hit) {
                                ammo.alive = false;
                                continue;
                            }
                            boolean cancelled = false;
                            for (n = ammo.world.playerShells.size() - 1; n >= 0; --n) {
                                Block playerShell = (Block) ammo.world.playerShells.elementAt(n);
                                if (!playerShell.alive || Math.abs(playerShell.x - ammo.x) > 2 || Math.abs(playerShell.y - ammo.y) > 2) continue;
                                ammo.alive = false;
                                cancelled = true;
                                playerShell.alive = false;
                            }
                            if (cancelled) {
                                ammo.alive = false;
                                continue;
                            }
                            if (ammo.hitsWall()) {
                                ammo.alive = false;
                                continue;
                            }
                            ammo.move();
                        }
                        // The player is updated only while alive. Any negative hp found here marks
                        // it dead and skips reloading and moving for this frame.
                        if (this.board.player.alive) {
                            if (this.board.player.hp < 0) {
                                this.board.player.alive = false;
                            } else {
                                Tank tank = this.board.player;
                                // reloading means ready to fire. The shot waits until canFire is
                                // true; until then the tank stays ready and the counter does not
                                // run.
                                if (tank.reloading) {
                                    if (tank.canFire) {
                                        // take a shell from the pool, if one is free
                                        GameWorld world = tank.world;
                                        Block shell = null;
                                        // The first pooled shell is used. With an empty pool no
                                        // shell is launched, but readiness and the counter are
                                        // still reset below, so the shot is lost and a full reload
                                        // follows.
                                        if (world.playerShellPool.size() > 0) {
                                            shell = (Block) world.playerShellPool.elementAt(0);
                                            world.playerShellPool.removeElementAt(0);
                                        }
                                        if (shell != null) {
                                            // The shell starts at the tank's own cell and travels
                                            // in shotDir, which may differ from the current
                                            // movement direction.
                                            shell.launch(tank.x, tank.y, 11, tank.world, tank.shotDir);
                                            tank.world.playerShells.addElement(shell);
                                        }
                                        // Readiness and the counter reset after every firing
                                        // attempt, whether or not a shell was available.
                                        tank.reloading = false;
                                        tank.reloadCount = 0;
                                    }
                                } else {
                                    // The counter grows once per frame. The tank becomes ready
                                    // after reloadDelay frames, or at once when the player has no
                                    // shell in flight. With reloadDelay 5 and a shell still
                                    // flying, it is ready on the fifth frame after the last shot.
                                    tank.reloadCount = tank.reloadCount + 1;
                                    if (tank.reloadCount >= tank.reloadDelay || tank.world.playerShells.size() == 0) {
                                        tank.reloadCount = 0;
                                        tank.reloading = true;
                                    }
                                }
                                // Movement runs only for a nonzero dir. frame flips by 1 - frame,
                                // so 0 and 1 alternate, and it flips even when canMove refuses the
                                // step.
                                if (this.board.player.dir != 0) {
                                    tank.frame = 1 - tank.frame;
                                    // dir 1 moves toward lower x, 2 toward lower y, 3 toward
                                    // higher x and 4 toward higher y. Any other value leaves the
                                    // tank where it is.
                                    switch (tank.dir) {
                                        case 1: {
                                            // canMove is asked before any grid write, so a refused
                                            // step changes neither the grid nor the position.
                                            if (!tank.world.canMove(tank)) break;
                                            // The footprint spans columns x-2..x+1. A step of 1
                                            // clears the trailing column x+1 and marks x-3: with
                                            // x=10, columns 8..11 become 7..10 and x becomes 9.
                                            if (tank.step == 1) {
                                                n = tank.x + 1;
                                                tank.world.grid[n][tank.y - 2] = 0;
                                                tank.world.grid[n][tank.y - 1] = 0;
                                                tank.world.grid[n][tank.y] = 0;
                                                tank.world.grid[n][tank.y + 1] = 0;
                                                n = tank.x - 3;
                                                tank.world.grid[n][tank.y - 2] = 1;
                                                tank.world.grid[n][tank.y - 1] = 1;
                                                tank.world.grid[n][tank.y] = 1;
                                                tank.world.grid[n][tank.y + 1] = 1;
                                            } else {
                                                n = tank.x + 1;
                                                tank.world.grid[n][tank.y - 2] = 0;
                                                tank.world.grid[n][tank.y - 1] = 0;
                                                tank.world.grid[n][tank.y] = 0;
                                                tank.world.grid[n][tank.y + 1] = 0;
                                                n = tank.x;
                                                tank.world.grid[n][tank.y - 2] = 0;
                                                tank.world.grid[n][tank.y - 1] = 0;
                                                tank.world.grid[n][tank.y] = 0;
                                                tank.world.grid[n][tank.y + 1] = 0;
                                                n = tank.x - 3;
                                                tank.world.grid[n][tank.y - 2] = 1;
                                                tank.world.grid[n][tank.y - 1] = 1;
                                                tank.world.grid[n][tank.y] = 1;
                                                tank.world.grid[n][tank.y + 1] = 1;
                                                n = tank.x - 4;
                                                tank.world.grid[n][tank.y - 2] = 1;
                                                tank.world.grid[n][tank.y - 1] = 1;
                                                tank.world.grid[n][tank.y] = 1;
                                                tank.world.grid[n][tank.y + 1] = 1;
                                            }
                                            tank.x -= tank.step;
                                            break;
                                        }
                                        case 2: {
                                            if (!tank.world.canMove(tank)) break;
                                            // The same scheme on rows. The footprint spans
                                            // y-2..y+1, row y+1 is cleared and y-3 is marked, so
                                            // with y=10 rows 8..11 become 7..10.
                                            if (tank.step == 1) {
                                                n = tank.y + 1;
                                                tank.world.grid[tank.x - 2][n] = 0;
                                                tank.world.grid[tank.x - 1][n] = 0;
                                                tank.world.grid[tank.x][n] = 0;
                                                tank.world.grid[tank.x + 1][n] = 0;
                                                n = tank.y - 3;
                                                tank.world.grid[tank.x - 2][n] = 1;
                                                tank.world.grid[tank.x - 1][n] = 1;
                                                tank.world.grid[tank.x][n] = 1;
                                                tank.world.grid[tank.x + 1][n] = 1;
                                            } else {
                                                n = tank.y + 1;
                                                tank.world.grid[tank.x - 2][n] = 0;
                                                tank.world.grid[tank.x - 1][n] = 0;
                                                tank.world.grid[tank.x][n] = 0;
                                                tank.world.grid[tank.x + 1][n] = 0;
                                                n = tank.y;
                                                tank.world.grid[tank.x - 2][n] = 0;
                                                tank.world.grid[tank.x - 1][n] = 0;
                                                tank.world.grid[tank.x][n] = 0;
                                                tank.world.grid[tank.x + 1][n] = 0;
                                                n = tank.y - 3;
                                                tank.world.grid[tank.x - 2][n] = 1;
                                                tank.world.grid[tank.x - 1][n] = 1;
                                                tank.world.grid[tank.x][n] = 1;
                                                tank.world.grid[tank.x + 1][n] = 1;
                                                n = tank.y - 4;
                                                tank.world.grid[tank.x - 2][n] = 1;
                                                tank.world.grid[tank.x - 1][n] = 1;
                                                tank.world.grid[tank.x][n] = 1;
                                                tank.world.grid[tank.x + 1][n] = 1;
                                            }
                                            tank.y -= tank.step;
                                            break;
                                        }
                                        case 3: {
                                            if (!tank.world.canMove(tank)) break;
                                            // Toward higher x the trailing column is x-2 and the
                                            // new leading column is x+2: with x=10, columns 8..11
                                            // become 9..12. The two-cell branch also clears x-1
                                            // and marks x+3, giving 10..13.
                                            if (tank.step == 1) {
                                                n = tank.x - 2;
                                                tank.world.grid[n][tank.y - 2] = 0;
                                                tank.world.grid[n][tank.y - 1] = 0;
                                                tank.world.grid[n][tank.y] = 0;
                                                tank.world.grid[n][tank.y + 1] = 0;
                                                n = tank.x + 2;
                                                tank.world.grid[n][tank.y - 2] = 1;
                                                tank.world.grid[n][tank.y - 1] = 1;
                                                tank.world.grid[n][tank.y] = 1;
                                                tank.world.grid[n][tank.y + 1] = 1;
                                            } else {
                                                n = tank.x - 2;
                                                tank.world.grid[n][tank.y - 2] = 0;
                                                tank.world.grid[n][tank.y - 1] = 0;
                                                tank.world.grid[n][tank.y] = 0;
                                                tank.world.grid[n][tank.y + 1] = 0;
                                                n = tank.x - 1;
                                                tank.world.grid[n][tank.y - 2] = 0;
                                                tank.world.grid[n][tank.y - 1] = 0;
                                                tank.world.grid[n][tank.y] = 0;
                                                tank.world.grid[n][tank.y + 1] = 0;
                                                n = tank.x + 2;
                                                tank.world.grid[n][tank.y - 2] = 1;
                                                tank.world.grid[n][tank.y - 1] = 1;
                                                tank.world.grid[n][tank.y] = 1;
                                                tank.world.grid[n][tank.y + 1] = 1;
                                                n = tank.x + 3;
                                                tank.world.grid[n][tank.y - 2] = 1;
                                                tank.world.grid[n][tank.y - 1] = 1;
                                                tank.world.grid[n][tank.y] = 1;
                                                tank.world.grid[n][tank.y + 1] = 1;
                                            }
                                            tank.x += tank.step;
                                            break;
                                        }
                                        case 4: {
                                            if (!tank.world.canMove(tank)) break;
                                            // Toward higher y the trailing row is y-2 and the new
                                            // leading row is y+2: with y=10, rows 8..11 become
                                            // 9..12, or 10..13 for the two-cell step.
                                            if (tank.step == 1) {
                                                n = tank.y - 2;
                                                tank.world.grid[tank.x - 2][n] = 0;
                                                tank.world.grid[tank.x - 1][n] = 0;
                                                tank.world.grid[tank.x][n] = 0;
                                                tank.world.grid[tank.x + 1][n] = 0;
                                                n = tank.y + 2;
                                                tank.world.grid[tank.x - 2][n] = 1;
                                                tank.world.grid[tank.x - 1][n] = 1;
                                                tank.world.grid[tank.x][n] = 1;
                                                tank.world.grid[tank.x + 1][n] = 1;
                                            } else {
                                                n = tank.y - 2;
                                                tank.world.grid[tank.x - 2][n] = 0;
                                                tank.world.grid[tank.x - 1][n] = 0;
                                                tank.world.grid[tank.x][n] = 0;
                                                tank.world.grid[tank.x + 1][n] = 0;
                                                n = tank.y - 1;
                                                tank.world.grid[tank.x - 2][n] = 0;
                                                tank.world.grid[tank.x - 1][n] = 0;
                                                tank.world.grid[tank.x][n] = 0;
                                                tank.world.grid[tank.x + 1][n] = 0;
                                                n = tank.y + 2;
                                                tank.world.grid[tank.x - 2][n] = 1;
                                                tank.world.grid[tank.x - 1][n] = 1;
                                                tank.world.grid[tank.x][n] = 1;
                                                tank.world.grid[tank.x + 1][n] = 1;
                                                n = tank.y + 3;
                                                tank.world.grid[tank.x - 2][n] = 1;
                                                tank.world.grid[tank.x - 1][n] = 1;
                                                tank.world.grid[tank.x][n] = 1;
                                                tank.world.grid[tank.x + 1][n] = 1;
                                            }
                                            tank.y += tank.step;
                                            break;
                                        }
                                    }
                                    // The centre is kept within 2..78 on both axes. That is the
                                    // range in which the footprint x-2..x+1 stays within cells
                                    // 0..79.
                                    if (tank.x < 2) {
                                        tank.x = 2;
                                    }
                                    if (tank.x > 78) {
                                        tank.x = 78;
                                    }
                                    if (tank.y < 2) {
                                        tank.y = 2;
                                    }
                                    if (tank.y > 78) {
                                        tank.y = 78;
                                    }
                                }
                            }
                        }
                        // Enemies: a dead one is skipped. One with negative hp is marked dead and
                        // its footprint cleared before any firing or moving.
                        for (i = this.board.enemies.size() - 1; i >= 0; --i) {
                            Enemy tank = (Enemy) this.board.enemies.elementAt(i);
                            if (!tank.alive) continue;
                            if (tank.hp < 0) {
                                tank.alive = false;
                                for (int row = 0; row < 4; ++row) {
                                    for (int col = 0; col < 4; ++col) {
                                        tank.world.grid[tank.x + col - 2][tank.y - 2 + row] = 0;
                                    }
                                }
                                continue;
                            }
                            // Unlike the player, an enemy fires as soon as it is ready, with no
                            // canFire check, and it draws from the separate enemy shell pool.
                            if (tank.reloading) {
                                // take a shell from the pool, if one is free
                                GameWorld world = tank.world;
                                Block shell = null;
                                if (world.enemyShellPool.size() > 0) {
                                    shell = (Block) world.enemyShellPool.elementAt(0);
                                    world.enemyShellPool.removeElementAt(0);
                                }
                                if (shell != null) {
                                    shell.launch(tank.x, tank.y, 11, tank.world, tank.shotDir);
                                    tank.world.enemyShells.addElement(shell);
                                    // The enemy's frame flips here only when a shell was actually
                                    // launched.
                                    tank.frame = 1 - tank.frame;
                                }
                                tank.reloading = false;
                                tank.reloadCount = 0;
                            } else {
                                // Readiness comes only from the counter reaching reloadDelay.
                                // There is no shortcut for having no shell in flight.
                                tank.reloadCount = tank.reloadCount + 1;
                                if (tank.reloadCount >= tank.reloadDelay) {
                                    tank.reloadCount = 0;
                                    tank.reloading = true;
                                }
                            }
                            // A tank with dir 0 gets dir 4 and does not move in this frame. It
                            // then falls through to the shotDir update at the end of the loop
                            // body.
                            if (tank.dir == 0) {
                                tank.dir = 4;
                            } else {
                                // A blocked enemy does not move; it picks a new direction and aims
                                // its shots that way. nextInt() % 4 lies in -3..3 and its absolute
                                // value in 0..3, so dir ends in 1..4. For nextInt() = -7 this
                                // gives 3 + 1 = 4.
                                if (!tank.world.canMove(tank)) {
                                    tank.dir = Math.abs(tank.world.random.nextInt() % 4) + 1;
                                    if (tank.dir == 0) {
                                        tank.dir = 4;
                                    }
                                    tank.shotDir = tank.dir;
                                    continue;
                                }
                                // A moving enemy clears its whole 4x4 footprint first and marks it
                                // again in full after the clamp. The cells marked at the end
                                // therefore form the footprint at the clamped position.
                                int left = tank.x - 2;
                                int top = tank.y - 2;
                                for (int row = 0; row < 4; ++row) {
                                    for (int col = 0; col < 4; ++col) {
                                        tank.world.grid[left + col][top + row] = 0;
                                    }
                                }
                                // The edge writes for each direction match the player's, and each
                                // branch also flips the walk frame. An unknown dir leaves the
                                // position as it is, and the footprint is marked again in the same
                                // place.
                                switch (tank.dir) {
                                    case 1: {
                                        if (tank.step == 1) {
                                            n = tank.x + 1;
                                            tank.world.grid[n][tank.y - 2] = 0;
                                            tank.world.grid[n][tank.y - 1] = 0;
                                            tank.world.grid[n][tank.y] = 0;
                                            tank.world.grid[n][tank.y + 1] = 0;
                                            n = tank.x - 3;
                                            tank.world.grid[n][tank.y - 2] = 1;
                                            tank.world.grid[n][tank.y - 1] = 1;
                                            tank.world.grid[n][tank.y] = 1;
                                            tank.world.grid[n][tank.y + 1] = 1;
                                        } else {
                                            n = tank.x + 1;
                                            tank.world.grid[n][tank.y - 2] = 0;
                                            tank.world.grid[n][tank.y - 1] = 0;
                                            tank.world.grid[n][tank.y] = 0;
                                            tank.world.grid[n][tank.y + 1] = 0;
                                            n = tank.x;
                                            tank.world.grid[n][tank.y - 2] = 0;
                                            tank.world.grid[n][tank.y - 1] = 0;
                                            tank.world.grid[n][tank.y] = 0;
                                            tank.world.grid[n][tank.y + 1] = 0;
                                            n = tank.x - 3;
                                            tank.world.grid[n][tank.y - 2] = 1;
                                            tank.world.grid[n][tank.y - 1] = 1;
                                            tank.world.grid[n][tank.y] = 1;
                                            tank.world.grid[n][tank.y + 1] = 1;
                                            n = tank.x - 4;
                                            tank.world.grid[n][tank.y - 2] = 1;
                                            tank.world.grid[n][tank.y - 1] = 1;
                                            tank.world.grid[n][tank.y] = 1;
                                            tank.world.grid[n][tank.y + 1] = 1;
                                        }
                                        tank.x -= tank.step;
                                        tank.frame = 1 - tank.frame;
                                        break;
                                    }
                                    case 2: {
                                        if (tank.step == 1) {
                                            n = tank.y + 1;
                                            tank.world.grid[tank.x - 2][n] = 0;
                                            tank.world.grid[tank.x - 1][n] = 0;
                                            tank.world.grid[tank.x][n] = 0;
                                            tank.world.grid[tank.x + 1][n] = 0;
                                            n = tank.y - 3;
                                            tank.world.grid[tank.x - 2][n] = 1;
                                            tank.world.grid[tank.x - 1][n] = 1;
                                            tank.world.grid[tank.x][n] = 1;
                                            tank.world.grid[tank.x + 1][n] = 1;
                                        } else {
                                            n = tank.y + 1;
                                            tank.world.grid[tank.x - 2][n] = 0;
                                            tank.world.grid[tank.x - 1][n] = 0;
                                            tank.world.grid[tank.x][n] = 0;
                                            tank.world.grid[tank.x + 1][n] = 0;
                                            n = tank.y;
                                            tank.world.grid[tank.x - 2][n] = 0;
                                            tank.world.grid[tank.x - 1][n] = 0;
                                            tank.world.grid[tank.x][n] = 0;
                                            tank.world.grid[tank.x + 1][n] = 0;
                                            n = tank.y - 3;
                                            tank.world.grid[tank.x - 2][n] = 1;
                                            tank.world.grid[tank.x - 1][n] = 1;
                                            tank.world.grid[tank.x][n] = 1;
                                            tank.world.grid[tank.x + 1][n] = 1;
                                            n = tank.y - 4;
                                            tank.world.grid[tank.x - 2][n] = 1;
                                            tank.world.grid[tank.x - 1][n] = 1;
                                            tank.world.grid[tank.x][n] = 1;
                                            tank.world.grid[tank.x + 1][n] = 1;
                                        }
                                        tank.y -= tank.step;
                                        tank.frame = 1 - tank.frame;
                                        break;
                                    }
                                    case 3: {
                                        if (tank.step == 1) {
                                            n = tank.x - 2;
                                            tank.world.grid[n][tank.y - 2] = 0;
                                            tank.world.grid[n][tank.y - 1] = 0;
                                            tank.world.grid[n][tank.y] = 0;
                                            tank.world.grid[n][tank.y + 1] = 0;
                                            n = tank.x + 2;
                                            tank.world.grid[n][tank.y - 2] = 1;
                                            tank.world.grid[n][tank.y - 1] = 1;
                                            tank.world.grid[n][tank.y] = 1;
                                            tank.world.grid[n][tank.y + 1] = 1;
                                        } else {
                                            n = tank.x - 2;
                                            tank.world.grid[n][tank.y - 2] = 0;
                                            tank.world.grid[n][tank.y - 1] = 0;
                                            tank.world.grid[n][tank.y] = 0;
                                            tank.world.grid[n][tank.y + 1] = 0;
                                            n = tank.x - 1;
                                            tank.world.grid[n][tank.y - 2] = 0;
                                            tank.world.grid[n][tank.y - 1] = 0;
                                            tank.world.grid[n][tank.y] = 0;
                                            tank.world.grid[n][tank.y + 1] = 0;
                                            n = tank.x + 2;
                                            tank.world.grid[n][tank.y - 2] = 1;
                                            tank.world.grid[n][tank.y - 1] = 1;
                                            tank.world.grid[n][tank.y] = 1;
                                            tank.world.grid[n][tank.y + 1] = 1;
                                            n = tank.x + 3;
                                            tank.world.grid[n][tank.y - 2] = 1;
                                            tank.world.grid[n][tank.y - 1] = 1;
                                            tank.world.grid[n][tank.y] = 1;
                                            tank.world.grid[n][tank.y + 1] = 1;
                                        }
                                        tank.x += tank.step;
                                        tank.frame = 1 - tank.frame;
                                        break;
                                    }
                                    case 4: {
                                        if (tank.step == 1) {
                                            n = tank.y - 2;
                                            tank.world.grid[tank.x - 2][n] = 0;
                                            tank.world.grid[tank.x - 1][n] = 0;
                                            tank.world.grid[tank.x][n] = 0;
                                            tank.world.grid[tank.x + 1][n] = 0;
                                            n = tank.y + 2;
                                            tank.world.grid[tank.x - 2][n] = 1;
                                            tank.world.grid[tank.x - 1][n] = 1;
                                            tank.world.grid[tank.x][n] = 1;
                                            tank.world.grid[tank.x + 1][n] = 1;
                                        } else {
                                            n = tank.y - 2;
                                            tank.world.grid[tank.x - 2][n] = 0;
                                            tank.world.grid[tank.x - 1][n] = 0;
                                            tank.world.grid[tank.x][n] = 0;
                                            tank.world.grid[tank.x + 1][n] = 0;
                                            n = tank.y - 1;
                                            tank.world.grid[tank.x - 2][n] = 0;
                                            tank.world.grid[tank.x - 1][n] = 0;
                                            tank.world.grid[tank.x][n] = 0;
                                            tank.world.grid[tank.x + 1][n] = 0;
                                            n = tank.y + 2;
                                            tank.world.grid[tank.x - 2][n] = 1;
                                            tank.world.grid[tank.x - 1][n] = 1;
                                            tank.world.grid[tank.x][n] = 1;
                                            tank.world.grid[tank.x + 1][n] = 1;
                                            n = tank.y + 3;
                                            tank.world.grid[tank.x - 2][n] = 1;
                                            tank.world.grid[tank.x - 1][n] = 1;
                                            tank.world.grid[tank.x][n] = 1;
                                            tank.world.grid[tank.x + 1][n] = 1;
                                        }
                                        tank.y += tank.step;
                                        tank.frame = 1 - tank.frame;
                                        break;
                                    }
                                }
                                // Same 2..78 clamp as the player's, applied before the footprint
                                // is marked again.
                                if (tank.x < 2) {
                                    tank.x = 2;
                                }
                                if (tank.x > 78) {
                                    tank.x = 78;
                                }
                                if (tank.y < 2) {
                                    tank.y = 2;
                                }
                                if (tank.y > 78) {
                                    tank.y = 78;
                                }
                                left = tank.x - 2;
                                top = tank.y - 2;
                                for (int row = 0; row < 4; ++row) {
                                    for (int col = 0; col < 4; ++col) {
                                        tank.world.grid[left + col][top + row] = 1;
                                    }
                                }
                                // a successful move leaves shotDir unchanged
                                continue;
                            }
                            // Reached only when dir was 0 on entry, so this tank's shots now
                            // travel in direction 4.
                            tank.shotDir = tank.dir;
                        }
                        // A bonus loses 1 hp per frame and dies once its hp is below 0. A bonus
                        // with hp 3 survives three frames and dies on the fourth.
                        for (i = this.board.bonuses.size() - 1; i >= 0; --i) {
                            Bonus bonus = (Bonus) this.board.bonuses.elementAt(i);
                            if (!bonus.alive) continue;
                            bonus.hp--;
                            if (bonus.hp >= 0) continue;
                            bonus.alive = false;
                        }
                        Enemy enemy = null;
                        // tick counts simulation frames and wraps to 0 after 300000. This also
                        // restarts fineTime and coarseTime from 0.
                        ++this.board.tick;
                        if (this.board.tick > 300000) {
                            this.board.tick = 0;
                        }
                        // Two elapsed counters come from the tick count: one unit per 8 ticks, and
                        // a coarser one per 60 of those. For tick = 960, fineTime = 120 and
                        // coarseTime = 2.
                        int fineTime = this.board.tick / 8;
                        int coarseTime = fineTime / 60;
                        // spawn table rows are compared against the elapsed time
                        int index = this.board.spawnIndex;
                        // Only rows 0..29 are ever read. A -1 in column 1 marks the end of the
                        // table and sets allSpawned; spawnIndex stays on that row from then on.
                        if (this.board.spawnIndex < 30) {
                            if (this.board.spawnTable[this.board.spawnIndex][1] == -1) {
                                this.board.allSpawned = true;
                            } else if (this.board.spawnTable[this.board.spawnIndex][1] <= coarseTime && this.board.spawnTable[this.board.spawnIndex][2] <= fineTime && this.board.spawnTable[this.board.spawnIndex][1] >= 0 && this.board.spawnTable[this.board.spawnIndex][2] >= 0 && this.board.activeEnemies < 6 && this.board.pendingEnemies.size() > 0) {
                                enemy = (Enemy) this.board.pendingEnemies.elementAt(0);
                                this.board.pendingEnemies.removeElementAt(0);
                                this.board.spawnIndex++;
                                // The spawn x stays away from a player near the top. A player with
                                // x and y both up to 20 sends the enemy to x=78. One with x at
                                // least 60 and y up to 20 sends it to x=2. Otherwise x becomes 80
                                // minus its last value, so 2 and 78 alternate.
                                if (this.board.player.x <= 20 && this.board.player.y <= 20) {
                                    this.board.spawnX = 78;
                                } else if (this.board.player.x >= 60 && this.board.player.y <= 20) {
                                    this.board.spawnX = 2;
                                } else {
                                    this.board.spawnX = 80 - this.board.spawnX;
                                }
                                // Enemies always enter at y=2, with column 0 of the fired row
                                // passed to spawn. activeEnemies counts toward the cap of 6.
                                enemy.spawn(this.board.spawnX, 2, this.board.spawnTable[index][0], this.board);
                                this.board.activeEnemies++;
                            }
                        }
                        // The new enemy joins the list only after the enemy loop has run, so it
                        // first fires and moves in the next frame.
                        if (enemy != null) {
                            this.board.enemies.addElement(enemy);
                        }
                        // Removal pass: a dead shell has its cell erased when the cell lies
                        // strictly inside 1..79 on both axes, then the shell goes back to its
                        // pool. Walking backward means removeElementAt skips no entry.
                        for (i = this.board.playerShells.size() - 1; i >= 0; --i) {
                            Block block = (Block) this.board.playerShells.elementAt(i);
                            if (block.alive) continue;
                            if (block.x > 0 && block.y > 0 && block.x < 80 && block.y < 80) {
                                this.board.eraseAt(block.x, block.y);
                            }
                            this.board.playerShells.removeElementAt(i);
                            this.board.recycleShell(block);
                        }
                        for (i = this.board.enemyShells.size() - 1; i >= 0; --i) {
                            Block block = (Block) this.board.enemyShells.elementAt(i);
                            if (block.alive) continue;
                            if (block.x > 0 && block.y > 0 && block.x < 80 && block.y < 80) {
                                this.board.eraseAt(block.x, block.y);
                            }
                            this.board.enemyShells.removeElementAt(i);
                            this.board.recycleEnemyShell(block);
                        }
                        // A dead enemy's footprint is cleared and the enemy is recycled. remaining
                        // and activeEnemies each drop by one, which frees a slot under the spawn
                        // cap of 6.
                        for (i = this.board.enemies.size() - 1; i >= 0; --i) {
                            Enemy tank = (Enemy) this.board.enemies.elementAt(i);
                            if (tank.alive) continue;
                            this.board.clearEnemyCells(tank.x, tank.y);
                            this.board.enemies.removeElementAt(i);
                            this.board.recycleEnemy(tank);
                            --this.board.remaining;
                            this.board.activeEnemies--;
                        }
                        for (i = this.board.bonuses.size() - 1; i >= 0; --i) {
                            Bonus bonus = (Bonus) this.board.bonuses.elementAt(i);
                            if (bonus.alive) continue;
                            this.board.bonuses.removeElementAt(i);
                            this.board.recycleBonus(bonus);
                        }
                        // The world is refreshed after every removal and before any visible list
                        // is filled.
                        this.board.refresh();
                        // project grid positions to screen and collect the pieces inside the view
                        for (i = this.board.bonuses.size() - 1; i >= 0; --i) {
                            Piece piece = (Piece) this.board.bonuses.elementAt(i);
                            // screenX = (x - y) * 7 + 560, and screenY = (x + y) * 4 because +
                            // binds tighter than <<. For x=10 and y=4 this gives 602 and 56.
                            int screenX = (piece.x - piece.y) * 7 + 560;
                            int screenY = piece.x + piece.y << 2;
                            // A dead piece is left out, as is one whose offset from the camera
                            // lies outside -56..viewWidth horizontally or -56..viewHeight
                            // vertically. The -56 margin keeps pieces that sit partly past the
                            // left or top edge.
                            if (!piece.alive || screenX - this.board.cameraX < -56 || screenX - this.board.cameraX > GameWorld.viewWidth || screenY - this.board.cameraY < -56 || screenY - this.board.cameraY > GameWorld.viewHeight)
                                continue;
                            // mapCol and mapRow give the 4-cell block holding the piece: x=10 and
                            // y=4 give column 2 and row 1.
                            piece.mapCol = piece.x / 4;
                            piece.mapRow = piece.y / 4;
                            piece.screenX = screenX;
                            piece.screenY = screenY;
                            this.board.visibleBonuses.addElement(piece);
                        }
                        // The same projection and culling fill the visible enemy list, then the
                        // visible player shell and enemy shell lists below.
                        for (i = this.board.enemies.size() - 1; i >= 0; --i) {
                            Piece piece = (Piece) this.board.enemies.elementAt(i);
                            int screenX = (piece.x - piece.y) * 7 + 560;
                            int screenY = piece.x + piece.y << 2;
                            if (!piece.alive || screenX - this.board.cameraX < -56 || screenX - this.board.cameraX > GameWorld.viewWidth || screenY - this.board.cameraY < -56 || screenY - this.board.cameraY > GameWorld.viewHeight)
                                continue;
                            piece.mapCol = piece.x / 4;
                            piece.mapRow = piece.y / 4;
                            piece.screenX = screenX;
                            piece.screenY = screenY;
                            this.board.visibleEnemies.addElement(piece);
                        }
                        for (i = this.board.playerShells.size() - 1; i >= 0; --i) {
                            Piece piece = (Piece) this.board.playerShells.elementAt(i);
                            int screenX = (piece.x - piece.y) * 7 + 560;
                            int screenY = piece.x + piece.y << 2;
                            if (!piece.alive || screenX - this.board.cameraX < -56 || screenX - this.board.cameraX > GameWorld.viewWidth || screenY - this.board.cameraY < -56 || screenY - this.board.cameraY > GameWorld.viewHeight)
                                continue;
                            piece.mapCol = piece.x / 4;
                            piece.mapRow = piece.y / 4;
                            piece.screenX = screenX;
                            piece.screenY = screenY;
                            this.board.visiblePlayerShells.addElement(piece);
                        }
                        for (i = this.board.enemyShells.size() - 1; i >= 0; --i) {
                            Piece piece = (Piece) this.board.enemyShells.elementAt(i);
                            int screenX = (piece.x - piece.y) * 7 + 560;
                            int screenY = piece.x + piece.y << 2;
                            if (!piece.alive || screenX - this.board.cameraX < -56 || screenX - this.board.cameraX > GameWorld.viewWidth || screenY - this.board.cameraY < -56 || screenY - this.board.cameraY > GameWorld.viewHeight)
                                continue;
                            piece.mapCol = piece.x / 4;
                            piece.mapRow = piece.y / 4;
                            piece.screenX = screenX;
                            piece.screenY = screenY;
                            this.board.visibleEnemyShells.addElement(piece);
                        }
                    }
                    // The win test runs outside the lock. When every table row is spent and no
                    // enemy is left in the list, levelWon is set, and the wind-down starts on the
                    // next frame.
                    if (this.board.allSpawned && this.board.enemies.size() == 0) {
                        this.board.levelWon = true;
                    }
                    // A dead player starts the wind-down, and its 4x4 cells are cleared through
                    // the same call used for dead enemies.
                    if (!this.board.player.alive) {
                        this.board.dying = true;
                        this.board.clearEnemyCells(this.board.player.x, this.board.player.y);
                    }
                }
                this.gameCanvas.repaint();
            }
            // The delay is set to 200 ms before every sleep. An interrupt only cuts that sleep
            // short, and the loop goes on.
            this.frameDelay = 200L;
            try {
                Thread.sleep(this.frameDelay);
            } catch (InterruptedException interruptedException) {
            }
            System.out.println(this.gameCanvas.speed);
        }
        // After the loop, every shell, enemy and bonus still listed goes back to its pool, so the
        // world's four lists are empty when run returns.
        for (int i = this.board.playerShells.size() - 1; i >= 0; --i) {
            Block block = (Block) this.board.playerShells.elementAt(i);
            this.board.playerShells.removeElementAt(i);
            this.board.recycleShell(block);
        }
        for (int i = this.board.enemyShells.size() - 1; i >= 0; --i) {
            Block block = (Block) this.board.enemyShells.elementAt(i);
            this.board.enemyShells.removeElementAt(i);
            this.board.recycleEnemyShell(block);
        }
        for (int i = this.board.enemies.size() - 1; i >= 0; --i) {
            Enemy enemy = (Enemy) this.board.enemies.elementAt(i);
            this.board.enemies.removeElementAt(i);
            this.board.recycleEnemy(enemy);
        }
        for (int i = this.board.bonuses.size() - 1; i >= 0; --i) {
            Bonus bonus = (Bonus) this.board.bonuses.elementAt(i);
            this.board.bonuses.removeElementAt(i);
            this.board.recycleBonus(bonus);
        }
    }
}

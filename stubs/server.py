#!/usr/bin/python3
"""Stand-in for the app's server ("uas"), which is not part of this project and can't be had.

It answers over MQTT what the app sends, the way the app's handlers read it (../shared/SERVER.md):
Register, GetAgent, Login, Logout, Connection, Agent, AddUser, ReleaseUser and Sms, each answer
computed from the request and its own state. It says "server online" on `agents` each time it
connects as client "uas", and leaves "server offline" as its last will. Over HTTP it starts actions
and advances them a step at each poll (DoAction). Its data (registration keys, members, teams,
services, events) is server.json beside it; its agents and actions live in memory.

    /usr/bin/python3 stubs/server.py [broker-host [broker-port [http-port]]]
"""
import json, os, sys, threading
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote
import paho.mqtt.client as mqtt

SEP = "~"
DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "server.json")))
MEMBERS = {int(k): v for k, v in DATA["members"].items()}
EVENTS = {int(k): v for k, v in DATA["events"].items()}
agents = {}   # id -> {"uri", "members", "member", "online", "connection", "fields"}
users = {}    # (agent id, user id) -> User packet fields


def event_id(name):
    return next(i for i, n in EVENTS.items() if n == name)


def team_ids(member_ids):
    return [t["id"] for t in DATA["teams"] if set(t["members"]) & set(member_ids)]


def agent_json(agent_id):
    agent = agents[agent_id]
    teams = [t for t in DATA["teams"] if t["id"] in team_ids(agent["members"])]
    member_ids = sorted(set(agent["members"]) | {m for t in teams for m in t["members"]})
    return json.dumps({
        "1": agent_id, "2": "agent%d" % agent_id, "3": agent["uri"],
        "8": DATA["dataVersion"], "9": DATA["heartbeat"],
        "10": agent["member"], "11": MEMBERS[agent["member"]],
        "14": agent["members"],
        "15": [{"1": t["id"], "2": t["name"], "3": t["org"], "4": t["members"]} for t in teams],
        "16": [{"1": m, "2": MEMBERS[m]} for m in member_ids],
        "17": [{"1": s["id"], "2": s["name"], "3": s["type"], "4": s["url"], "5": s["pin"], "6": s["team"]}
               for s in DATA["services"] if s["team"] in team_ids(agent["members"])],
        "18": [{"1": i, "2": n} for i, n in EVENTS.items()],
    }, separators=(",", ":"))


class Server:
    def __init__(self, host, port):
        self.token = 0
        self.client = mqtt.Client("uas")
        self.client.will_set("agents", SEP.join(["5", "0", "", "", "4", "server offline"]), qos=2)
        self.client.on_connect = self.on_connect
        self.client.on_message = self.on_message
        self.client.connect(host, port)

    def on_connect(self, client, userdata, flags, rc):
        client.subscribe("uas", qos=2)
        self.send("agents", 5, ["", "", 5, "server online"])

    def publish(self, topic, type_, token, fields):
        self.client.publish(topic, SEP.join([str(type_), str(token)] + [str(f) for f in fields]), qos=2)

    def reply(self, agent_id, token, request, result, *args):
        topic = "agents" if request == 3 else "agents/%d" % agent_id
        self.publish(topic, 2, token, [request, result] + list(args))

    def send(self, topic, type_, fields):
        self.token += 1
        self.publish(topic, type_, self.token, fields)

    def on_message(self, client, userdata, message):
        parts = message.payload.decode().split(SEP)
        try:
            # pad the fields a short packet leaves out
            type_, token, f = int(parts[0]), int(parts[1]), parts[2:] + [""] * 10
        except (ValueError, IndexError):
            return
        if type_ == 3:
            return self.register(token, f)
        try:
            agent_id = int(f[0])
        except (ValueError, IndexError):
            return
        if agent_id not in agents:
            if type_ in (4, 6, 7, 12, 13, 17):
                self.reply(agent_id, token, type_, "Error: agent<%d> not registered" % agent_id)
            return
        handler = {4: self.get_agent, 5: self.connection, 6: self.login, 7: self.logout, 10: self.agent,
                   12: self.add_user, 13: self.release_user, 17: self.sms}.get(type_)
        if handler:
            handler(agent_id, token, f)

    def register(self, token, f):
        key, client_key = f[0], f[1]
        if key not in DATA["keys"]:
            return self.reply(-1, token, 3, "Error: bad registration key", "", "", client_key)
        agent_id = max(agents, default=0) + 1
        members = DATA["keys"][key]
        agents[agent_id] = {"uri": f[2], "members": members, "member": members[0], "online": False,
                            "connection": 1, "fields": {}}
        self.reply(agent_id, token, 3, "ok", agent_id, "", client_key)

    def get_agent(self, agent_id, token, f):
        self.reply(agent_id, token, 4, "ok", agent_json(agent_id))

    def login(self, agent_id, token, f):
        agent = agents[agent_id]
        member_id = int(f[1]) if f[1].lstrip("-").isdigit() else -1
        if member_id not in agent["members"]:
            return self.reply(agent_id, token, 6, "Error: member<%d> not on agent<%d>" % (member_id, agent_id))
        agent["member"], agent["online"] = member_id, True
        self.reply(agent_id, token, 6, "ok")

    def logout(self, agent_id, token, f):
        agents[agent_id]["online"] = False
        self.reply(agent_id, token, 7, "ok")

    def connection(self, agent_id, token, f):
        agent = agents[agent_id]
        agent["connection"] = int(f[2])
        if agent["connection"] == 1:
            agent["online"] = False

    def agent(self, agent_id, token, f):
        agents[agent_id]["fields"].update({i: v for i, v in enumerate(f[:9]) if i > 0 and v != ""})
        self.send("agents", 10, f[:9])

    def online_agent_of(self, member_id):
        return next((i for i, a in agents.items() if a["online"] and a["member"] == member_id), None)

    def add_user(self, agent_id, token, f):
        instance, user_id, member_id, name = f[1], f[2], int(f[4]), f[5]
        self.reply(agent_id, token, 12, "ok", user_id)
        user_agent = self.online_agent_of(member_id)
        if user_agent is None:
            user = [instance, user_id, f[3], member_id, name, event_id("Not available"), "", 0]
        else:
            user = [instance, user_id, user_agent, member_id, name, event_id("Connected"), "", 1]
        users[(agent_id, user_id)] = user
        self.send("agents/%d" % agent_id, 16, user)

    def release_user(self, agent_id, token, f):
        user_id = f[1]
        self.reply(agent_id, token, 13, "ok", user_id)
        user = users.pop((agent_id, user_id), None)
        if user is not None:
            self.send("agents/%d" % agent_id, 16, user[:5] + [event_id("Disconnected"), "", 1])

    def sms(self, agent_id, token, f):
        member, team, text = f[2], f[3], f[4]
        if member:
            recipients = [int(member)] if int(member) in MEMBERS else []
        else:
            recipients = next((t["members"] for t in DATA["teams"] if str(t["id"]) == team), [])
        if not recipients:
            return self.reply(agent_id, token, 17, "Error: no recipients")
        if not text:
            return self.reply(agent_id, token, 17, "Error: empty message")
        self.reply(agent_id, token, 17, "ok")


ACTION_STEPS = ["Started", "In progress", "Done"]
actions = {}  # id -> [device, action text, step]


def action_xml(action_id, event, details, final_state, error=None):
    fields = [("_id", action_id), ("_sticky", "true")] + ([("_error", error)] if error else []) + [
        ("_memberId", 0), ("_finalState", final_state), ("_event", event), ("_details", details)]
    return "<action>" + "".join("<%s>%s</%s>" % (k, v, k) for k, v in fields) + "</action>"


class ActionHandler(BaseHTTPRequestHandler):
    """GET /UserAgentServer/services/uas/new_action/{device}/{action} and .../get_action/{device}/{id}"""

    def do_GET(self):
        parts = [unquote(p) for p in self.path.split("/")]
        if len(parts) != 7 or parts[1:4] != ["UserAgentServer", "services", "uas"]:
            return self.send_error(404)
        command, device, arg = parts[4], parts[5], parts[6]
        if command == "new_action":
            action_id = len(actions) + 1
            actions[action_id] = [device, arg, 0]
        elif command == "get_action" and arg.isdigit() and int(arg) in actions and actions[int(arg)][0] == device:
            action_id = int(arg)
            actions[action_id][2] = min(actions[action_id][2] + 1, len(ACTION_STEPS) - 1)
        elif command == "get_action":
            return self.answer(action_xml(arg, "Failed", "", 0, "Error: no action %s" % arg))
        else:
            return self.send_error(404)
        step = actions[action_id][2]
        self.answer(action_xml(action_id, ACTION_STEPS[step], actions[action_id][1],
                               1 if step == len(ACTION_STEPS) - 1 else -1))

    def answer(self, body):
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.end_headers()
        self.wfile.write(body.encode())


if __name__ == "__main__":
    host = sys.argv[1] if len(sys.argv) > 1 else "localhost"
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 1883
    http_port = int(sys.argv[3]) if len(sys.argv) > 3 else 8088
    threading.Thread(target=HTTPServer(("localhost", http_port), ActionHandler).serve_forever, daemon=True).start()
    Server(host, port).client.loop_forever()

#!/usr/bin/env python3
"""Stand-in for the car-sharing server: a small working replacement that answers the app from
data.json beside it (orders, each car's return type, QR text and return points). An ended order
stays ended in memory until it stops. Start: python3 stubs/server.py [port]  (8093: server_url)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)


class Refused(Exception):
    pass


def order_in_use(query):
    for order in DATA["orders"]:
        if order["RLID"] == query.get("rlid") and order["EVCID"] == query.get("evcid") and order["state"] == "inuse":
            return order
    raise Refused("订单不在使用中")


def car(query):
    return DATA["cars"][order_in_use(query)["EVCID"]]


def current_order(query):
    for order in DATA["orders"]:
        if order["state"] == "inuse":
            return {"RLID": order["RLID"], "EVCID": order["EVCID"]}
    raise Refused("没有使用中的订单")


def return_car(query):
    qr = car(query)["qr"]
    if query.get("type") == "02" and query.get("code") != qr:
        raise Refused("二维码与车辆不符")
    return "accepted"


def submit(query):
    order_in_use(query)["state"] = "ended"
    return "ended"


ROUTES = {
    "/order/current": current_order,
    "/order/returnType": lambda query: car(query)["returnType"],
    "/order/returnPoints": lambda query: car(query)["returnPoints"],
    "/order/returnCar": return_car,
    "/order/submit": submit,
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {name: values[0] for name, values in parse_qs(url.query).items()}
        try:
            reply = {"code": 0, "data": ROUTES[url.path](query)}
        except Refused as refusal:
            reply = {"code": 1, "message": str(refusal)}
        body = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8093), Handler).serve_forever()
